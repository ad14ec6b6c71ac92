/*
 * Builds the rate screen: the destination field gets a text watcher, and a local receiver listens
 * on the dial pad's broadcast action. The header is then filled from the balance and registration
 * values already held statically. Header changes are posted to a Handler created on the thread
 * that runs onCreate, so updateBalance and updateRegistrationImage can be called from the
 * receiver.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * Rate lookup: a destination typed (RateTextWatcher) is sent to the service, whose rate and talk
 * time reply (RateReceiver) is shown under it; the header shows balance and registration.
 */
public class RateActivity extends Activity {
	TextView rateDurationText;
	private Handler handler;
	private BroadcastReceiver rateReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate);
		// The handler has to exist before the two update calls at the end of onCreate, because
		// both of them post to it.
		handler = new Handler();

		rateDurationText = (TextView) findViewById(R.id.rate_duration_text);
		((EditText) findViewById(R.id.rate_destination)).addTextChangedListener(new RateTextWatcher(this));

		rateReceiver = new RateReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(rateReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		updateBalance(ITelMobileDialerGUI.balanceText);
		updateRegistrationImage(SipProvider.registered);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here keeps LocalBroadcastManager from calling the receiver, and through it
		// this screen, after the screen is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(rateReceiver);
		super.onDestroy();
	}

	void updateBalance(String balance) {
		handler.post(new SetRateTextRunnable(this, balance));
	}

	void updateRegistrationImage(boolean registered) {
		// For example, registered true posts R.drawable.active and false posts
		// R.drawable.inactive.
		handler.post(new SetRateStatusIconRunnable(this, registered ? R.drawable.active : R.drawable.inactive));
	}
}
