package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Places the call on its own thread, because makeCall waits for the call lock that a ringing
 * call's setup holds.
 */
final class MakeCallThread extends Thread {
	private final String number;
	final DialerService service;

	MakeCallThread (DialerService aDialerService, String number) {
		service = aDialerService;
		this.number = number;
	}

	public final void run () {
		// When there is no signalling client yet, nothing is sent and the number is dropped.
		if (service.sipClient != null) {
			// The string is wrapped as a ByteArray and handed to makeCall.
			service.sipClient.makeCall(new ByteArray(number));
		}
	}
}
