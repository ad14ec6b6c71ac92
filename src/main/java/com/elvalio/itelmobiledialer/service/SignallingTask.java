package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;

import java.net.SocketException;

final class SignallingTask extends AsyncTask {
    final ServiceHolder holder;

    SignallingTask(ServiceHolder holder) {
        this.holder = holder;
    }

    /**
     * A SocketException from rebinding is logged and swallowed, so the task always finishes with
     * null.
     */
    private Void runNetworkTask() {
        try {
            holder.service.sipClient.rebindSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object... x) {
        return runNetworkTask();
    }
}
