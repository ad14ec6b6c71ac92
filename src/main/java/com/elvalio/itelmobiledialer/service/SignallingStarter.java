/*
 * Creates the SipProvider on the first run and reuses it afterwards, calling startSip on every
 * run.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SipProvider;

public final class SignallingStarter implements Runnable
{
	final DialerService service;

	public SignallingStarter(DialerService aDialerService)
	{
		service = aDialerService;
	}

	public final void run()
	{
		if (service.sipClient == null)
		{
			service.sipClient = new SipProvider(service);
		}
		service.sipClient.startSip();
	}
}
