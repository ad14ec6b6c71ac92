/*
 * Feeds broadcasts into RateActivity: a rate reply fills the rate/duration text, and extras update
 * either the balance or the registration image.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class RateReceiver extends BroadcastReceiver {
	final RateActivity activity;

	RateReceiver(RateActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if ("com.elvalio.dialer.dialpad_intent_filter".equals(intent.getAction())) {
			String rate = intent.getStringExtra("rate_duration");
			activity.rateDurationText.setText(rate);
		}

		// The extras check runs whatever the action, so one intent can update both the rate text
		// and the balance.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Balance wins: an intent carrying both keys never reaches the registration image
			// branch.
			if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {

				String balance = bundle
						.getString("com.elvalio.itelmobiledialer.message.update_balance");
				activity.updateBalance(balance);

			}

			else if (bundle
					.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
				boolean value = bundle
						.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
				activity.updateRegistrationImage(value);

			}
		}

	}

}
