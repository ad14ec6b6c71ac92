/*
 * When its dialog is cancelled, for example by the back key, RootActivity's exit routine runs
 * rather than a plain finish.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnCancelListener
{
	final RootActivity activity;

	ExitCancelListener(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.exit();
	}
}
