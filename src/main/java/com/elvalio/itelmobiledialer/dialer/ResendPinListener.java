/*
 * Resends the signup request from the pin dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.os.Handler;

final class ResendPinListener implements android.content.DialogInterface.OnClickListener
{
	final SignupActivity activity;

	ResendPinListener(SignupActivity signupActivity)
	{
		activity = signupActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The Handler binds to the clicking thread's looper, so the submit runs after this click
		// callback returns.
		new Handler().post(new SignupSubmitRunnable(activity));
	}
}
