package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * Signup by SMS PIN: the phone number entered is submitted (SignupSubmitRunnable, repeated by
 * SignupCountDownTimer until the server acknowledges), the PIN SMS is read (SignupReceiver) or
 * typed in dialog 4, then verified (PinVerificationRunnable, PinCountDownTimer) until the server's
 * success completes the signup.
 */
public class SignupActivity extends Activity {
	/**
	 * Ids for showDialog, each handled in onCreateDialog.
	 */
	static final int DIALOG_PIN = 4;
	static final int DIALOG_RETRY = 5;
	static final int DIALOG_SIGNUP_PROGRESS = 6;
	static final int DIALOG_PIN_PROGRESS = 7;

	EditText pinInput;
	boolean verified;
	/**
	 * Set by the server's acknowledgement and cleared by each new submission. retry() decides on
	 * it.
	 */
	boolean responseReceived;
	CountDownTimer pinTimer;
	CountDownTimer signupTimer;
	SharedPreferences preferences;
	/**
	 * Empty until the first submit.
	 */
	String phoneNumber = "";

	private EditText numberInput;
	private SignupReceiver signupReceiver;
	private ProgressDialog signupProgress;
	private ProgressDialog pinProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		numberInput = (EditText) findViewById(R.id.signup_number);

		// Built once and reused as the PIN dialog's view.
		pinInput = new EditText(this);
		pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		pinInput.setHint(R.string.signup_pin_hint);

		// The same receiver reads the PIN SMS and the service's signup replies.
		signupReceiver = new SignupReceiver(this);
		// The same receiver is registered twice, once with the system and once locally. onDestroy
		// removes it from both.
		registerReceiver(signupReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
	}

	@Override
	protected void onDestroy() {
		// The timers are stopped first, so neither can call onTimeout after the screen is gone.
		if (signupTimer != null)
			signupTimer.cancel();
		if (pinTimer != null)
			pinTimer.cancel();
		unregisterReceiver(signupReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signupReceiver);
		super.onDestroy();
	}

	/**
	 * The submit button (android:onClick).
	 */
	public void onClick(View view) {
		// Read at the click; the submit runnable takes it from this field.
		phoneNumber = numberInput.getText().toString();
		new Handler().post(new SignupSubmitRunnable(this));
	}

	/**
	 * A request to the service: requesttype signup, voicecall or pinverification, or
	 * start_registration.
	 */
	void sendRequest(String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * A new submission: an older timer stops, and requests go out until this one is acknowledged.
	 */
	void showSignupProgress() {
		// Stops an earlier cycle, so two timers never repeat the request at once.
		if (signupTimer != null)
			signupTimer.cancel();
		responseReceived = false;
		showDialog(DIALOG_SIGNUP_PROGRESS);
	}

	void stopSignupTimer() {
		if (signupTimer != null)
			signupTimer.cancel();
		if (signupProgress != null)
			signupProgress.dismiss();
		// Removed from the dialog cache, so the next submission gets a new dialog reading
		// "sending" again after onSmsAck changed its text.
		removeDialog(DIALOG_SIGNUP_PROGRESS);
		// Null means no dialog, so a late onSmsAck leaves a dismissed one alone.
		signupProgress = null;
	}

	/**
	 * The server took the number: no more requests, the PIN SMS is awaited.
	 */
	void onSmsAck() {
		responseReceived = true;
		if (signupProgress != null)
			signupProgress.setMessage(getString(R.string.signup_waiting_sms));
	}

	void startPinVerification() {
		if (pinTimer != null)
			pinTimer.cancel();
		showDialog(DIALOG_PIN_PROGRESS);
	}

	void stopPinTimer() {
		if (pinTimer != null)
			pinTimer.cancel();
		if (pinProgress != null)
			pinProgress.dismiss();
		removeDialog(DIALOG_PIN_PROGRESS);
		pinProgress = null;
	}

	/**
	 * A timer ran out without success.
	 */
	void onTimeout() {
		showDialog(DIALOG_RETRY);
	}

	/**
	 * Once the server acknowledged, the PIN is typed by hand; before that the number is submitted
	 * again.
	 */
	void retry() {
		// responseReceived decides which step is retried.
		if (responseReceived)
			showDialog(DIALOG_PIN);
		else
			new Handler().post(new SignupSubmitRunnable(this));
	}

	/**
	 * The service saved the password: register with the new account.
	 */
	void completeSignup() {
		sendRequest("start_registration", "");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PIN:
			// pinInput can have only one parent. This dialog is never removed here, so it is built
			// once per screen.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.signup_pin_title)
					.setView(pinInput)
					.setPositiveButton(R.string.signup_verify, new PinSubmitListener(this))
					.setNeutralButton(R.string.signup_clear, new ClearTextListener(this))
					.setNegativeButton(R.string.dialer_cancel, new ClearAndDismissListener(this))
					.create();
		case DIALOG_RETRY:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.signup_failed_title)
					.setMessage(R.string.signup_failed_message)
					.setPositiveButton(R.string.signup_retry, new RetryClickListener(this))
					.setNeutralButton(R.string.signup_resend, new ResendPinListener(this))
					.setNegativeButton(R.string.signup_voice_call, new VoiceCallRequestListener(this))
					.create();
		case DIALOG_SIGNUP_PROGRESS:
			signupProgress = new ProgressDialog(this);
			signupProgress.setMessage(getString(R.string.signup_sending));
			// It cannot be cancelled by back; only stopSignupTimer closes it.
			signupProgress.setCancelable(false);
			return signupProgress;
		case DIALOG_PIN_PROGRESS:
			pinProgress = new ProgressDialog(this);
			pinProgress.setMessage(getString(R.string.signup_verifying));
			// Same for the verification dialog: only stopPinTimer closes it.
			pinProgress.setCancelable(false);
			return pinProgress;
		}
		return super.onCreateDialog(id);
	}
}
