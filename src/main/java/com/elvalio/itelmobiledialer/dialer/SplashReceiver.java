package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The splash screen's side of the service's startup broadcasts: the operator reply opens the root
 * screen, a missing operator code asks for one, and with no network the root screen is opened to
 * offer its network dialog.
 */
final class SplashReceiver extends BroadcastReceiver
{
	final SplashScreen screen;

	SplashReceiver(SplashScreen screen)
	{
		this.screen = screen;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		// Once the root screen is opened the splash is finishing; the root screen's own request
		// brings further replies.
		if (bundle != null && !screen.isFinishing())
		{
			// With no network the root screen is still opened, since it offers the network dialog.
			if (bundle.containsKey("operator_name") || bundle.containsKey("newtork_unavialble"))
			{
				screen.handler.post(screen.launchRunnable);
			}
			else if (bundle.containsKey("get_operator"))
			{
				// The service has no operator code yet.
				screen.postSplashTask();
			}
		}
	}
}
