package com.elvalio.itelmobiledialer.dialer;

/**
 * Shows dialog 100 from a posted runnable.
 */
final class ShowDialogRunnable implements Runnable
{
	final RootActivity activity;

	private ShowDialogRunnable(RootActivity callback)
	{
		this.activity = callback;
	}

	ShowDialogRunnable(RootActivity callback, byte ignored)
	{
		this(callback);
	}

	@Override
	public final void run()
	{
		activity.showDialog(100);
	}
}
