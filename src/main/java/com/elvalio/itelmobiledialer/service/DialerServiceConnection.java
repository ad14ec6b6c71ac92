/*
 * Connection callback for DialerServiceBinder. On connect it takes the running service from the
 * static instance rather than from the IBinder argument and wakes a thread waiting in getService.
 * On disconnect it clears both service and bound, so the next bind call binds again.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class DialerServiceConnection implements ServiceConnection {
    final DialerServiceBinder binder;

    DialerServiceConnection(DialerServiceBinder binder) {
        this.binder = binder;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        binder.service = DialerBinder.getService();
        Log.d("DialerServiceBinder", "Service connected");
        // notify requires holding binder.lock, and service is assigned first so the woken thread
        // sees it set.
        synchronized (binder.lock) {
            try {
                binder.lock.notify();
                Log.d("DialerServiceBinder", "Releasing Service Lock");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName name) {
        Log.d("DialerServiceBinder", "Service disconnected");
        binder.service = null;
        binder.bound = false;
    }
}
