/*
 * Treats a press of this dialog button as a cancel and tells the dialer; the button index is
 * ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DialerPickNumberCancelListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	DialerPickNumberCancelListener(ITelMobileDialerGUI itelmobiledialergui)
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
