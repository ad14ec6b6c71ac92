/*
 * Sends a request of type voicecall through SignupActivity.sendRequest, the same call the pin
 * timer uses for pinverification.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class VoiceCallRequestListener implements android.content.DialogInterface.OnClickListener
{
	final SignupActivity activity;

	VoiceCallRequestListener(SignupActivity signupActivity)
	{
		activity = signupActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.sendRequest("requesttype", "voicecall");
	}
}
