package com.elvalio.itelmobiledialer.dialer;

import android.os.Message;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceBinder;

/**
 * Hands a number to the service's handler under a message code (14: call-through). Runs on its own
 * thread, since getting the bound service waits for the connection.
 */
final class ServiceMessageTask implements Runnable {
	private final DialerServiceBinder binder;
	private final int what;
	private final String number;

	ServiceMessageTask(DialerServiceBinder binder, int what, String number) {
		this.binder = binder;
		this.what = what;
		this.number = number;
	}

	@Override
	public final void run() {
		DialerService service = binder.getService();
		// If no service is got, the number is dropped without notice.
		if (service != null) {
			Message message = service.obtainMessage();
			message.what = what;
			message.obj = number;
			service.sendMessage(message);
		}
	}
}
