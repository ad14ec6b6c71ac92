package com.elvalio.itelmobiledialer.dialer;

/**
 * Shows the network dialog from a posted runnable.
 */
final class ShowNetworkDialogRunnable implements Runnable
{
	final RootActivity activity;

	ShowNetworkDialogRunnable(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Runs on the root screen's handler, so showDialog is called on the UI thread.
		activity.showDialog(RootActivity.DIALOG_NETWORK);
	}
}
