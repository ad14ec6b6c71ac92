package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Places a VoIP call to the current number (mode 13).
 */
final class DialerVoipCallListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	DialerVoipCallListener(ITelMobileDialerGUI itelmobiledialergui)
	{
		super();
		gui = itelmobiledialergui;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Mode 13 goes out as a startcall broadcast; the service binder is not used.
		gui.makeCall(gui.getNumber(), 13);
	}
}
