/*
 * Routes RootActivity's startup broadcasts by extra key. Only the first matching key in the order
 * below is handled, so an intent with several keys acts once.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class RootReceiver extends BroadcastReceiver
{
	final RootActivity activity;

	RootReceiver(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			if (bundle.containsKey("operator_name"))
			{
				// Operator replies that arrive without a pending request are dropped.
				if (activity.operatorRequested)
				{
					activity.onOperatorReceived();
					activity.operatorName = intent.getExtras().getString("operator_name");
					activity.operatorWebsite = intent.getExtras().getString("operator_website");
					// Name and website are stored before tab setup is posted to the activity
					// handler, which builds the tabs on that handler's thread.
					activity.handler.post(new InitTabsRunnable(activity));
				}
			}
			else if (bundle.containsKey("get_operator"))
			{
				activity.requestOperator();
			}
			else if (bundle.containsKey("newtork_unavialble"))
			{
				activity.onNetworkUnavailable();
			}
			else if (bundle.containsKey("exit"))
			{
				activity.exit();
			}
		}
	}
}
