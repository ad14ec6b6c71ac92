/*
 * Runnable that writes a given text into the invite screen's info view, so that the change can be
 * posted to run on the UI thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class InfoTextUpdater implements Runnable {
    final InviteFriendsActivity activity;
    private final CharSequence text;

    InfoTextUpdater(InviteFriendsActivity activity, CharSequence text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        ((TextView) activity.findViewById(R.id.info)).setText(text);
    }
}
