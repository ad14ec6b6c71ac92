/*
 * Runnable that sets a given drawable resource as the background of the invite screen's
 * registration status image, so that the change can be posted to the UI thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class RegistrationStatusUpdater implements Runnable {

    private final int resId;
    final InviteFriendsActivity activity;

    RegistrationStatusUpdater(InviteFriendsActivity activity, int resId) {
        this.activity = activity;
        this.resId = resId;
    }

    @Override
    public final void run() {
        ((ImageView) activity.findViewById(R.id.registration_status)).setBackgroundResource(resId);
    }
}
