package com.elvalio.itelmobiledialer.dialogues;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Registered below the service's OutgoingCallReceiver for the one native call the outgoing-call
 * dialogue places: once that call has passed the receiver, native calls are intercepted again.
 */
final class NativeCallPassReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		DialerService.dialerIdle = true;
		context.unregisterReceiver(this);
	}
}
