/*
 * Closes the whole dialer activity when the dialog it is attached to is cancelled, for example
 * with the back key.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DialerCancelListener implements android.content.DialogInterface.OnCancelListener
{
	final ITelMobileDialerGUI gui;

	DialerCancelListener(ITelMobileDialerGUI itelmobiledialergui)
	{
		super();
		gui = itelmobiledialergui;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface)
	{
		gui.finish();
	}
}
