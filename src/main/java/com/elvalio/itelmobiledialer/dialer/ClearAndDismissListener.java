/*
 * Button handler for SignupActivity's DIALOG_PIN dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Clears the pin field and dismisses the pin dialog.
 */
final class ClearAndDismissListener implements android.content.DialogInterface.OnClickListener
{
	final SignupActivity activity;

	ClearAndDismissListener(SignupActivity signupActivity)
	{
		activity = signupActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The field is cleared first because dismissDialog keeps the managed dialog for reuse, so
		// the dialog reopens with an empty field.
		activity.pinInput.setText("");
		activity.dismissDialog(SignupActivity.DIALOG_PIN);
	}
}
