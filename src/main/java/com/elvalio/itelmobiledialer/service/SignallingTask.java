/*
 * Rebinds the SIP client's socket on an AsyncTask background thread for ConnectivityReceiver,
 * reaching the client through the receiver's service. A SocketException is printed and swallowed,
 * and the task always yields null.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;

import java.net.SocketException;

final class SignallingTask extends AsyncTask {
    final ConnectivityReceiver receiver;

    SignallingTask(ConnectivityReceiver receiver) {
        this.receiver = receiver;
    }

    private Void runNetworkTask() {
        try {
            receiver.service.sipClient.rebindSocket();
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
