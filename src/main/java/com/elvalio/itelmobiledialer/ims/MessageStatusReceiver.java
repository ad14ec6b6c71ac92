package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service reports a changed delivery status; the chat reads its rows again.
 */
final class MessageStatusReceiver extends BroadcastReceiver
{
	final SendMessageActivity activity;

	MessageStatusReceiver(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent)
	{
		// Other broadcasts on this action carry other extras; only a status change makes the chat
		// read its rows again.
		if (intent.getBooleanExtra("changestatus", false)) {
			activity.refreshMessages();
		}
	}
}
