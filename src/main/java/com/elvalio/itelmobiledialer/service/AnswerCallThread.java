package com.elvalio.itelmobiledialer.service;

final class ConnectThread extends Thread {
	final DialerService service;
	ConnectThread (DialerService aDialerService) {
		service = aDialerService;
	}

	public final void run () {
		// Does nothing if signalling has not been started.
		if (service.sipClient != null) {
			service.sipClient.answerCall();
		}
	}
}
