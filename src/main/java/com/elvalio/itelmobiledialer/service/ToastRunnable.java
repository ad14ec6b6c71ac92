/*
 * Shows a long toast with a fixed message, using the service as context; DialerService.showToast
 * posts it to its background handler.
 */
package com.elvalio.itelmobiledialer.service;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final DialerService service;
    private final String message;

    ToastRunnable(DialerService service, String msg) {
        this.service = service;
        this.message = msg;
    }

    @Override
    public final void run() {
        Toast.makeText(service, message, Toast.LENGTH_LONG).show();
    }
}
