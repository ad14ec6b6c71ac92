/*
 * Reports any button press on the dialog to the dialer as a cancelled dialog; which button was
 * pressed is ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DialerCallModeCancelListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	DialerCallModeCancelListener(ITelMobileDialerGUI itelmobiledialergui)
	{
		super();
		gui = itelmobiledialergui;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		gui.onDialogCancelled();
	}
}
