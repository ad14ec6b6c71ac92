package com.elvalio.itelmobiledialer.dialer;

/**
 * Shows dialog 12 from a posted runnable.
 */
final class ShowDialog12Runnable implements Runnable
{
	final RootActivity activity;

	private ShowDialog12Runnable(RootActivity callback)
	{
		activity = callback;
	}

	ShowDialog12Runnable(RootActivity callback, byte ignored)
	{
		this(callback);
	}

	@Override
	public final void run()
	{
		activity.showDialog(12);
	}
}
