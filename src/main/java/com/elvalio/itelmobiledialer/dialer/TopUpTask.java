package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceBinder;

/**
 * Asks the service for a top-up of the account. Runs on its own thread: getting the bound service
 * waits for the connection, and the request goes over the network.
 */
final class TopUpTask implements Runnable {
	private final DialerServiceBinder binder;

	TopUpTask(DialerServiceBinder binder) {
		this.binder = binder;
	}

	@Override
	public final void run() {
		DialerService service = binder.getService();
		// If no service is got, no top-up is sent and nothing is shown.
		if (service != null)
			service.sendTopUp();
	}
}
