/*
 * Intercepts outgoing native calls. When dialer integration is on and the dialer is idle, it
 * cancels the native call, broadcasts the number and opens OutgoingCallDialogue with it.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class OutgoingCallReceiver extends BroadcastReceiver
{
	final DialerService service;

	OutgoingCallReceiver(DialerService aDialerService)
	{
		service = aDialerService;
	}

	public final void onReceive(Context context, Intent intent)
	{
		// An unset preference counts as integrated, because the default passed is
		// integrate_native_yes; when either check fails, the native call proceeds untouched.
		if (service.prefs.getInt("integratewithdialer", R.id.integrate_native_yes) == R.id.integrate_native_yes && DialerService.dialerIdle) // check if native dialer integrated
		{
			String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			// Setting the result data to null stops the system from placing the call; the number
			// was read just before, so it is not lost.
			setResultData(null); // cancel the native outgoing call
			Intent dialogueIntent = new Intent(context, OutgoingCallDialogue.class);
			dialogueIntent.putExtra("phonenumber", number);
			service.broadcastNumber(number);
			dialogueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed to start an activity from a service
			service.startActivity(dialogueIntent);
		}
	}
}
