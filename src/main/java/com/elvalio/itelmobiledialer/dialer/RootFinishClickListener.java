/*
 * Dialog button handler that closes RootActivity with finish; it is the click counterpart of
 * FinishCancelListener.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class RootFinishClickListener implements DialogInterface.OnClickListener
{
	final RootActivity activity;

	RootFinishClickListener(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.finish();
	}
}
