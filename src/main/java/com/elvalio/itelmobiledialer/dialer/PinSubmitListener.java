package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * Verifies the PIN typed in dialog 4, as one read from the SMS is verified.
 */
final class PinSubmitListener implements DialogInterface.OnClickListener
{
	final SignupActivity activity;

	PinSubmitListener(SignupActivity signupActivity)
	{
		activity = signupActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The PIN is committed under TEMP_PIN before the verification is posted, so it is stored
		// when that runs.
		activity.preferences.edit().putString("TEMP_PIN", activity.pinInput.getText().toString()).commit();
		// Posted to the UI thread, so the verification runs after this click returns.
		new Handler().post(new PinVerificationRunnable(activity));
	}
}
