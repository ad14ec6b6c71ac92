/*
 * Asks for the rate of the number being typed in RateActivity: each change sends the whole current
 * text as a local broadcast, and RateReceiver shows any rate_duration it receives.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;

final class RateTextWatcher implements TextWatcher {
	final RateActivity activity;

	RateTextWatcher(RateActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(Editable editable) {

	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// An empty field sends no request and blanks the shown rate instead.
		if (s.length() == 0) {
			activity.rateDurationText.setText("");
		} else {
			String destination = s.toString();
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			intent.putExtra("get_rate_duration", destination);
			// One broadcast goes out per change; typing "123" sends "1", then "12", then "123".
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}

	}

}
