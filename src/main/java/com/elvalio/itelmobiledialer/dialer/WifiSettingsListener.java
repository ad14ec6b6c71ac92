/*
 * Opens the system Wi-Fi settings from a RootActivity dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

final class WifiSettingsListener implements DialogInterface.OnClickListener
{
	final RootActivity activity;

	WifiSettingsListener(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
		// startActivity returns at once, so this runs while the settings screen is still opening.
		activity.onWifiSettingsOpened();
	}
}
