/*
 * Shows a text in RootActivity's info line; infoText is set by InitTabsRunnable, so this must run
 * after it.
 */
package com.elvalio.itelmobiledialer.dialer;

final class SetRootInfoTextRunnable implements Runnable
{
	final RootActivity activity;
	private final CharSequence text;

	SetRootInfoTextRunnable(RootActivity activity, CharSequence charsequence)
	{
		this.activity = activity;
		text = charsequence;
	}

	public final void run()
	{
		activity.infoText.setText(text);
	}
}
