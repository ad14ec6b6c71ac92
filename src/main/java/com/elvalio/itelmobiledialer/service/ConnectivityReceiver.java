package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Connectivity changes: the signalling sockets are rebound (SignallingTask) once a SIP client
 * exists. The sticky broadcast delivered on registration is not a change.
 */
final class ConnectivityReceiver extends BroadcastReceiver {
    final DialerService service;

    ConnectivityReceiver(DialerService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && !isInitialStickyBroadcast()
                && service.sipClient != null) {
            // rebindSocket opens and connects sockets and waits for the lifecycle lock, so it runs
            // in SignallingTask, off the main thread.
            new SignallingTask(this).execute();
        }
    }
}
