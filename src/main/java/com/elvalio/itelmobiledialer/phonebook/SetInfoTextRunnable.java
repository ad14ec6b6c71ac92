/*
 * Wraps one update of ShowDetailsActivity's info TextView as a Runnable, with the text fixed when
 * it is constructed.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class SetInfoTextRunnable implements Runnable {

	final ShowDetailsActivity activity;
	private final CharSequence text;
	
	SetInfoTextRunnable(ShowDetailsActivity activity, CharSequence text){
		this.activity = activity;
		this.text = text;
	}
	
	@Override
	public final void run() {
		((TextView)activity.findViewById(R.id.info)).setText(text);
	}

}
