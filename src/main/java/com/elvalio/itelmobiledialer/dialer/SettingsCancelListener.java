/*
 * One instance serves as both the negative button's listener and the dialog's cancel listener.
 * Either way out of the dialog, including the back key, finishes the activity without saving.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Leaving the password dialog without saving closes the password screen.
 */
final class SettingsCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	final SettingsChangeActivity activity;

	SettingsCancelListener(SettingsChangeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
