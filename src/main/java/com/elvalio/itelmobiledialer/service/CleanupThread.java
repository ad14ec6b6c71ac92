/*
 * On a separate thread, closes the call history store and then stops signalling, but only when a
 * signalling client exists.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.database.CallHistory;

final class CleanupThread extends Thread {
	final DialerService service;

	CleanupThread (DialerService aDialerService) {
		service = aDialerService;
	}

	public final void run () {
		if (service.sipClient != null) {
			CallHistory.getInstance(service).close();
			service.sipClient.stopSip();
		}
	}
}
