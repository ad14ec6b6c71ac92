/*
 * Starts a pin verification round: it starts the retry timer, keeps it in pinTimer so stopPinTimer
 * can cancel it, and sends a first request at once.
 */
package com.elvalio.itelmobiledialer.dialer;

final class PinVerificationRunnable implements Runnable
{
	final SignupActivity activity;

	PinVerificationRunnable(SignupActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.startPinVerification();
		activity.pinTimer = new PinCountDownTimer(this).start();

		activity.sendRequest("requesttype", "pinverification");
	}
}
