/*
 * Dialog button that sends a local broadcast with the typed number and the invite text to request
 * an SMS invite. An empty number sends nothing.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class SmsInviteClickListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;
	private final EditText input;
	
	SmsInviteClickListener(InviteFriendsActivity activity,
			EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String number = input.getText().toString();
		// if blank number is submitted, do nothing
		if (number.length() != 0) {
			String[] recipients = new String[1];
			recipients[0] = number;
			// The recipient goes in a one-element array under to1 and the message body under
			// compose; sendsms carries an empty value.
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			intent.putExtra("sendsms", "");
			intent.putExtra("to1", recipients);
			intent.putExtra("compose", activity.getString(R.string.sms_content));
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}
}
