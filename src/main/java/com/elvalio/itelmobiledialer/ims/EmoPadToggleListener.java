/*
 * Each click flips the activity's emoPadShown flag and sets emoPadView to match: shown becomes
 * hidden, hidden becomes visible.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class EmoPadToggleListener implements android.view.View.OnClickListener
{
	final SendMessageActivity activity;
	EmoPadToggleListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}
	public final void onClick(View v)
	{
		if (activity.emoPadShown) {
			activity.emoPadShown = false;
			activity.emoPadView.setVisibility(View.GONE);
		} else {
			activity.emoPadShown = true;
			activity.emoPadView.setVisibility(View.VISIBLE);
		}
	}
}
