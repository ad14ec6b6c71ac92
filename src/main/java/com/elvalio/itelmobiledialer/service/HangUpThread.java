/*
 * Hangs up the current call on a separate thread, and skips the request when no signalling client
 * exists.
 */
package com.elvalio.itelmobiledialer.service;

final class HangUpThread extends Thread
{
	final DialerService service;
	HangUpThread(DialerService aDialerService)
	{
		service = aDialerService;
	}

	public final void run() {
		if (service.sipClient != null) {
			service.sipClient.hangUp();
		}
	}
}
