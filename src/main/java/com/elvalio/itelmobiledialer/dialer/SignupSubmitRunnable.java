/*
 * Starts signup: it stores the phone number's digits as the username, shows progress, and starts
 * the resend timer. The timer is kept in the activity so it can be stopped later.
 */
package com.elvalio.itelmobiledialer.dialer;

final class SignupSubmitRunnable implements Runnable
{
	final SignupActivity activity;

	SignupSubmitRunnable(SignupActivity activity1)
	{
		super();
		activity = activity1;
	}

	@Override
	public final void run()
	{
		// Only digits are kept, so "+12 34" is stored as "1234".
		String username = activity.phoneNumber.replaceAll("\\D", "");
		activity.preferences.edit().putString("username", username).commit();
		activity.showSignupProgress();
		activity.signupTimer = (new SignupCountDownTimer(this)).start();
	}
}
