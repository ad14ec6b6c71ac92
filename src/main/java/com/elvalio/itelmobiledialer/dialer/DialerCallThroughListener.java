/*
 * Reads the number from the dialer at click time, so the current contents of the number field are
 * used. The button index is ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Places a call-through call to the current number (mode 14).
 */
final class DialerCallThroughListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	DialerCallThroughListener(ITelMobileDialerGUI itelmobiledialergui)
	{
		super();
		gui = itelmobiledialergui;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		gui.makeCall(gui.getNumber(), 14);
	}
}
