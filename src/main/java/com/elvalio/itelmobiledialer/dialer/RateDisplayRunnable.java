/*
 * Writes a rate and a duration into the dialer's two labels, each after its localized prefix.
 * Being a Runnable, it can be posted to run on the UI thread.
 */
package com.elvalio.itelmobiledialer.dialer;

final class RateDisplayRunnable implements Runnable
{
	final ITelMobileDialerGUI gui;

	private final String duration;

	private final String rate;

	/**
	 * s is the rate and s1 is the duration.
	 */
	RateDisplayRunnable(ITelMobileDialerGUI itelmobiledialergui, String s, String s1)
	{
		super();
		gui = itelmobiledialergui;
		rate = s;
		duration = s1;
	}

	@Override
	public final void run()
	{
		gui.rateView.setText(gui.getString(com.elvalio.mobiledialer.our_call.our_call.R.string.rate) + rate);
		gui.durationView.setText(gui.getString(com.elvalio.mobiledialer.our_call.our_call.R.string.duration) + duration);
	}
}
