/*
 * Dialog button handler that empties SignupActivity's pin field but leaves the pin dialog open,
 * unlike ClearAndDismissListener.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class ClearTextListener implements android.content.DialogInterface.OnClickListener
{
	final SignupActivity activity;

	ClearTextListener(SignupActivity signupActivity)
	{
		activity = signupActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.pinInput.setText("");
	}
}
