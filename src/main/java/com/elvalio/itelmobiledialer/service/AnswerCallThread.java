/*
 * Answers the pending call on a separate thread, and does nothing when no signalling client exists
 * yet.
 */
package com.elvalio.itelmobiledialer.service;

final class AnswerCallThread extends Thread {
	final DialerService service;
	AnswerCallThread (DialerService aDialerService) {
		service = aDialerService;
	}

	public final void run () {
		if (service.sipClient != null) {
			service.sipClient.answerCall();
		}
	}
}
