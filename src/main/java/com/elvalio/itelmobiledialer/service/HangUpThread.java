package com.elvalio.itelmobiledialer.service;

final class RegisterThread extends Thread
{
	final DialerService service;
	RegisterThread(DialerService aDialerService)
	{
		service = aDialerService;
	}

	public final void run() {
		// Does nothing if signalling has not been started.
		if (service.sipClient != null) {
			service.sipClient.hangUp();
		}
	}
}
