/*
 * Cancelling its dialog only finishes RootActivity, unlike ExitCancelListener, which calls exit.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener
{
	final RootActivity activity;

	FinishCancelListener(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.finish();
	}
}
