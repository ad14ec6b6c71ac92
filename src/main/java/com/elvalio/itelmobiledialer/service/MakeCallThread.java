package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.ByteArray;

final class DataSendThread extends Thread {
	private final String data;
	final DialerService service;

	DataSendThread (DialerService aDialerService, String data) {
		service = aDialerService;
		this.data = data;
	}

	public final void run () {
		// When there is no signalling client yet, nothing is sent and the data is dropped.
		if (service.sipClient != null) {
			// The string is wrapped as a ByteArray and handed to makeCall.
			service.sipClient.makeCall(new ByteArray(data.toString()));
		}
	}
}
