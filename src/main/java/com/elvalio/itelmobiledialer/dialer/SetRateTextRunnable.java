/*
 * Shows a given text in RateActivity's info view; the view is looked up when this runs, so the
 * layout must have R.id.info by then.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class SetRateTextRunnable implements Runnable {
	private final CharSequence text;
	final RateActivity activity;
	
	SetRateTextRunnable(RateActivity activity, CharSequence text) {
		this.activity = activity;
		this.text = text;
	}
	
	@Override
	public final void run() {
		((TextView) activity.findViewById(R.id.info)).setText(text);
	}
}
