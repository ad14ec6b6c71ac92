/*
 * Queued by SMSHistoryFragmentActivity.setRegistrationIcon, it sets the history screen's
 * registration status image to the active or inactive drawable chosen there.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.ImageView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class SmsHistoryRegistrationTask implements Runnable {
    final SMSHistoryFragmentActivity activity;
    private final int resId;

    SmsHistoryRegistrationTask(SMSHistoryFragmentActivity historyActivity, int resourceId) {
        this.activity = historyActivity;
        this.resId = resourceId;
    }

    @Override
    public final void run() {
        ((ImageView) this.activity.findViewById(R.id.registration_status)).setBackgroundResource(this.resId);
    }
}
