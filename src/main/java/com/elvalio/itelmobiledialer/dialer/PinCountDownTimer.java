/*
 * Retry timer for pin verification: over 8 seconds it resends the verification request about every
 * 2 seconds. At the end it reports failure unless SignupReceiver has marked the signup verified.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.CountDownTimer;
import android.widget.Toast;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class PinCountDownTimer extends CountDownTimer
{
	final PinVerificationRunnable owner;

	PinCountDownTimer(PinVerificationRunnable runnable)
	{
		super(8000L, 2000L);
		owner = runnable;
	}

	@Override
	public final void onFinish()
	{
		// SignupReceiver sets verified on success, so a finish that comes after success does
		// nothing.
		if (!owner.activity.verified)
		{
			Toast.makeText(owner.activity, R.string.invalid_password, Toast.LENGTH_LONG).show();
			owner.activity.onTimeout();
			owner.activity.stopPinTimer();
			owner.activity.verified = false;
		}
	}

	@Override
	public final void onTick(long millisUntilFinished)
	{
		owner.activity.sendRequest("requesttype", "pinverification");
	}
}
