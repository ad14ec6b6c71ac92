package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the incoming-call dialogue when the service reports the call ended (call_finish) or
 * stopped (stop_dialogue) before it was answered.
 */
final class DialogueCloseReceiver extends BroadcastReceiver {

	final Activity dialogue;

	DialogueCloseReceiver(Activity dialogue) {
		this.dialogue = dialogue;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Only whether either extra is present matters. Other broadcasts on the same action leave
		// the dialogue open.
		if (intent.getStringExtra("call_finish") != null || intent.getStringExtra("stop_dialogue") != null) {
			dialogue.finish();
		}
	}
}
