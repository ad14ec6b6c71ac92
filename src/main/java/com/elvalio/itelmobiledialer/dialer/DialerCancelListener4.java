package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * The button runs the shared dialog-cancel handling.
 */
final class DialerCancelListener4 implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	DialerCancelListener4(ITelMobileDialerGUI itelmobiledialergui)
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
