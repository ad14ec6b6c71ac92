/*
 * Queued by SMSHistoryFragmentActivity.showInfo, it writes the given text into the history
 * screen's info view when the handler runs it.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class SmsHistoryInfoTask implements Runnable {
    final SMSHistoryFragmentActivity activity;
    private final CharSequence text;

    SmsHistoryInfoTask(SMSHistoryFragmentActivity historyActivity, CharSequence charSequence) {
        this.activity = historyActivity;
        this.text = charSequence;
    }

	@Override
	public final void run() {
		((TextView) this.activity.findViewById(R.id.info)).setText(this.text);
	}
}
