/*
 * Queued by NewSMSActivity.showInfo, it writes the given text into that activity's info view once
 * the handler runs it.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class NewSmsInfoTask implements Runnable {
	final NewSMSActivity activity;
	private final CharSequence text;

    NewSmsInfoTask(NewSMSActivity smsActivity, CharSequence charSequence) {
		activity = smsActivity;
		text = charSequence;
	}
	
	@Override
	public final void run()
    {
    	((TextView) activity.findViewById(R.id.info)).setText(text);
    }
}
