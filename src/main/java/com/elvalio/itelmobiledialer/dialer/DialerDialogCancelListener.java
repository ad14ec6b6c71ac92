/*
 * Reports a cancelled dialog to the dialer instead of finishing the activity, unlike
 * DialerCancelListener.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DialerDialogCancelListener implements DialogInterface.OnCancelListener
{
	final ITelMobileDialerGUI gui;

	DialerDialogCancelListener(ITelMobileDialerGUI itelmobiledialergui)
	{
		super();
		gui = itelmobiledialergui;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface)
	{
		gui.onDialogCancelled();
	}
}
