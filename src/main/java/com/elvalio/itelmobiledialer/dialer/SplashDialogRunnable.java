/*
 * Asks the splash screen to show the dialog with id 100.
 */
package com.elvalio.itelmobiledialer.dialer;

final class SplashDialogRunnable implements Runnable
{
	final SplashScreen screen;

	SplashDialogRunnable(SplashScreen splashscreen)
	{
		super();
	    screen = splashscreen;
	}

	@Override
	public final void run()
	{
		screen.showDialog(100);
	}
}
