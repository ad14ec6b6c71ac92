/*
 * Dialog button that opens a send-email chooser addressed to the typed address, with the invite
 * subject and body taken from string resources. An empty field sends nothing.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class EmailInviteClickListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;
	private final EditText input;
	
	EmailInviteClickListener(InviteFriendsActivity activity,
			EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String email = input.getText().toString();
		// if blank address is submitted, do nothing
		if (email.length() != 0) {
			String[] recipients = new String[1];
			recipients[0] = email;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
			intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.email_content));
			// EXTRA_EMAIL takes an array, so the one address is wrapped in a one-element array.
			intent.putExtra(Intent.EXTRA_EMAIL, recipients);
			activity.startActivity(intent);
		}
	}
}
