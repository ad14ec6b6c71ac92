package com.elvalio.itelmobiledialer.dialer;

/**
 * Shows the operator code dialog from a posted runnable.
 */
final class ShowDialogRunnable implements Runnable
{
	final RootActivity activity;

	ShowDialogRunnable(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.showDialog(RootActivity.DIALOG_OP_CODE);
	}
}
