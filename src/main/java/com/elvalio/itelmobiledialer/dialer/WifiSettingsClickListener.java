/*
 * Opens the system Wi-Fi settings from a dialog button and then tells the dialer it has done so.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

final class WifiSettingsClickListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	WifiSettingsClickListener(ITelMobileDialerGUI itelmobiledialergui)
	{
		super();
		gui = itelmobiledialergui;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		Intent intent = new Intent("android.settings.WIFI_SETTINGS");
		gui.startActivity(intent);
		// Called right after startActivity, so the dialer can react while the settings screen is
		// opening.
		gui.onWifiSettingsOpened();
	}
}
