/*
 * Dialog button handler that hands a retry back to SignupActivity and does nothing else itself.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class RetryClickListener implements android.content.DialogInterface.OnClickListener
{
	final SignupActivity activity;

	RetryClickListener(SignupActivity signupActivity)
	{
		activity = signupActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.retry();
	}
}
