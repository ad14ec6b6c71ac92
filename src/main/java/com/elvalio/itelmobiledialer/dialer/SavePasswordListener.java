package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Saves the entered password, returns OK and closes.
 */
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
		// commit writes synchronously before the result is returned.
		activity.preferences.edit().putString("password", activity.passwordInput.getText().toString()).commit();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
