/*
 * Sets RootActivity's registration icon through the registrationStatus view that InitTabsRunnable
 * caches, so it must run after tab setup.
 */
package com.elvalio.itelmobiledialer.dialer;

final class SetRootStatusIconRunnable implements Runnable
{
	final RootActivity activity;
	private final int iconRes;

	SetRootStatusIconRunnable(RootActivity activity, int id)
	{
		this.activity = activity;
		iconRes = id;
	}

	public final void run()
	{
		activity.registrationStatus.setBackgroundResource(iconRes);
	}
}
