/*
 * Confirm handler of the settings change screen: it stores the typed password, broadcasts
 * start_registration and closes the screen with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

final class SavePasswordListener implements DialogInterface.OnClickListener
{
	final SettingsChangeActivity activity;

	SavePasswordListener(SettingsChangeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The password is committed synchronously before the broadcast, so it is already saved
		// when registration is requested.
		activity.preferences.edit().putString("password", activity.passwordInput.getText().toString()).commit();
		// The service registers again with the new password.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("start_registration", ""));
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
