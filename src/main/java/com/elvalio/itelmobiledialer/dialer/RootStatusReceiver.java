package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Feeds the root screen's header: the balance to the info line, registration to the icon. It also
 * keeps the status line, which the dial pad shows when it opens after registration was reported.
 */
final class RootStatusReceiver extends BroadcastReceiver
{
	final RootActivity activity;

	RootStatusReceiver(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		// A broadcast without extras is ignored.
		if (bundle != null)
		{
			// One update per broadcast: the keys are tried in this order, and only the first found
			// is applied.
			if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
				activity.showBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
				activity.showRegistration(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status"))
				ITelMobileDialerGUI.statusText = bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status");
		}
	}
}
