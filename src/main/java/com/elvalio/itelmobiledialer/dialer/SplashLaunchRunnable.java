/*
 * Leaves the splash screen for the root activity, finishing the splash so it is not left
 * underneath.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;

final class SplashLaunchRunnable implements Runnable
{
	final SplashScreen screen;

	SplashLaunchRunnable(SplashScreen splashscreen)
	{
		super();
		screen = splashscreen;
	}

	@Override
	public final void run()
	{
		Intent intent = new Intent(screen, RootActivity.class);
		// Suppresses the transition animation for the switch.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		screen.startActivity(intent);
		screen.finish();
	}
}
