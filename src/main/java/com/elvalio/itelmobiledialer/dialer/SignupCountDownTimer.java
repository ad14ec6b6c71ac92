/*
 * Runs for 20 seconds with a tick every 2 seconds, giving about ten resend attempts. When it
 * finishes, it reports a timeout to the signup activity and stops the timer there.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.CountDownTimer;

final class SignupCountDownTimer extends CountDownTimer
{
	final SignupSubmitRunnable owner;

	SignupCountDownTimer(SignupSubmitRunnable submitRunnable)
	{
		super(20000L, 2000L);
		owner = submitRunnable;
	}

	@Override
	public final void onFinish()
	{
		owner.activity.onTimeout();
		owner.activity.stopSignupTimer();
	}

	@Override
	public final void onTick(long l)
	{
		// Keep re-sending the signup request until a response has arrived
		if(!owner.activity.responseReceived)
			owner.activity.sendRequest("requesttype", "signup");
	}
}
