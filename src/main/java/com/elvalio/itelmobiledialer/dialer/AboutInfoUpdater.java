/*
 * Runnable that writes a fixed piece of text into the about screen's info view when run, so the
 * change can be posted to run on the UI thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class AboutInfoUpdater implements Runnable {
	final AboutActivity activity;
	private final CharSequence text;

	AboutInfoUpdater(AboutActivity activity, CharSequence text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public final void run() {
		((TextView)activity.findViewById(R.id.info)).setText(text);
	}
}
