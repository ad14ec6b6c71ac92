/*
 * Starts the service cleanup on any broadcast it receives; which broadcasts reach it depends on
 * how it is registered.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ShutdownReceiver extends BroadcastReceiver {
	final DialerService service;

	ShutdownReceiver (DialerService aDialerService) {
		service = aDialerService;
	}

	public final void onReceive (Context context, Intent intent) {
		service.startCleanup();
	}
}
