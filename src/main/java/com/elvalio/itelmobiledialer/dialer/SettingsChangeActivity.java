/*
 * Opens the password dialog as soon as the activity is created. preferences and passwordInput are
 * package fields so that the listeners built in onCreateDialog can reach them through the
 * activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * The password screen: a dialog asking the new password; OK saves it (SavePasswordListener),
 * cancelling closes the screen unchanged.
 */
public class SettingsChangeActivity extends Activity {
	static final int DIALOG_PASSWORD = 1;

	SharedPreferences preferences;
	EditText passwordInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// showDialog builds the dialog through onCreateDialog only the first time and reuses it
		// after that. So passwordInput is assigned when the dialog is first shown, not before.
		showDialog(DIALOG_PASSWORD);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_PASSWORD) {
			View view = getLayoutInflater().inflate(R.layout.settings_change, null);
			passwordInput = (EditText) view.findViewById(R.id.password_input);
			SettingsCancelListener cancelListener = new SettingsCancelListener(this);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.dialer_change_password)
					.setView(view)
					.setPositiveButton(android.R.string.ok, new SavePasswordListener(this))
					.setNegativeButton(R.string.dialer_cancel, cancelListener)
					.setOnCancelListener(cancelListener)
					.create();
		}
		// Any other id falls through to the platform default, which returns null.
		return super.onCreateDialog(id);
	}
}
