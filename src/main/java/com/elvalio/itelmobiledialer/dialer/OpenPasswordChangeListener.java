/*
 * Click handler on the Options screen that opens SettingsChangeActivity, where
 * SavePasswordListener stores a new password.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.view.View;

final class OpenPasswordChangeListener implements android.view.View.OnClickListener
{
	final Options activity;

	OpenPasswordChangeListener(Options activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		Intent myintent = new Intent(activity, SettingsChangeActivity.class);
		// With FLAG_ACTIVITY_NEW_TASK, the screen is placed in the task matching its affinity
		// instead of always on top of Options.
		myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(myintent);
	}
}
