package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Cancelling this dialog exits the app.
 */
final class DismissCancelListener implements DialogInterface.OnCancelListener
{
	final RootActivity activity;

	DismissCancelListener(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.exit();
	}
}
