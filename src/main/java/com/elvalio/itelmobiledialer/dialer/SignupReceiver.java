/*
 * Drives SignupActivity's signup from two sources. An SMS from the sender matching
 * signup_sms_token has its body saved as TEMP_PIN and starts pin verification. A signup broadcast
 * either ends the signup on "success" or reports "sms_ack". The SMS path and the success path both
 * stop the signup timer, and success also stops the pin timer.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class SignupReceiver extends BroadcastReceiver
{
	final SignupActivity activity;

	SignupReceiver(SignupActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				// Only the first PDU of the received SMS is read
				Object[] pdus = (Object[]) bundle.get("pdus");
				// A long SMS split over several PDUs yields only its first part as the pin.
				SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[0]);

				String SMSMessage = message.getMessageBody();
				String SMSAddress = message.getOriginatingAddress();
				// Matching ignores case; an SMS from any other sender is ignored.
				if (SMSAddress.equalsIgnoreCase(activity.getString(R.string.signup_sms_token)))
				{
					Toast.makeText(activity, SMSAddress + ":" + SMSMessage, 2000).show();
					activity.preferences.edit().putString("TEMP_PIN", SMSMessage).commit();

					// starting pin verification with the received pin
					new Handler().post(new PinVerificationRunnable(activity));

					// This runs before the posted verification, which only executes after this
					// callback returns.
					activity.stopSignupTimer();
				}
			}
		}
		else if ("com.elvalio.itelmobiledialer.signupintent".equals(intent.getAction()))
		{
			final Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				String requestType = bundle.getString("requesttype");

				if (requestType.equalsIgnoreCase("success"))
				{
					activity.stopSignupTimer();
					activity.stopPinTimer();
					Toast.makeText(activity, R.string.signup_success, Toast.LENGTH_LONG).show();
					// Setting verified makes a pending PinCountDownTimer finish do nothing.
					activity.verified = true;
					activity.completeSignup();
					activity.finish();
				}
				else if (requestType.equalsIgnoreCase("sms_ack"))
				{
					activity.onSmsAck();
				}
			}
		}
	}
}
