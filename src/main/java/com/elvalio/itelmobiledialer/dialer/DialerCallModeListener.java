package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Places a call to the current number with mode 13.
 */
final class DialerCallModeListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	DialerCallModeListener(ITelMobileDialerGUI itelmobiledialergui)
	{
		super();
		gui = itelmobiledialergui;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		gui.makeCall(gui.getNumber(), 13);
	}
}
