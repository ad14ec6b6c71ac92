/*
 * Binder handed to bound clients; getService ignores the stored field and returns the static
 * DialerService.instance.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.Binder;

public final class DialerBinder extends Binder {

	final DialerService service;
	public DialerBinder (DialerService aDialerService)
	{
		service = aDialerService;
	}

	static DialerService getService () {
		return DialerService.instance;
	}
}
