package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Cancelling the dialog runs the shared dialog-cancel handling.
 */
final class DialerCancelListener2 implements DialogInterface.OnCancelListener
{
	final ITelMobileDialerGUI gui;

	DialerCancelListener2(ITelMobileDialerGUI itelmobiledialergui)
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
