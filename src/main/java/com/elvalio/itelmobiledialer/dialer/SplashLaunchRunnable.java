package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;

/**
 * Opens RootActivity and closes the splash so Back does not return to it.
 */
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
		// 0x10000 is Intent.FLAG_ACTIVITY_NO_ANIMATION.
		intent.setFlags(0x10000);
		screen.startActivity(intent);
		screen.finish();
	}
}
