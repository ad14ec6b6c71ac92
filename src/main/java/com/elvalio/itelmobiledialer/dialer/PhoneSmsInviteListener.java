package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Sends the invitation to the selection through the phone's SMS app, then closes the screen.
 */
final class PhoneSmsInviteListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;
	
	PhoneSmsInviteListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The selection is read at the click, not when the listener was made.
		InviteFriendsActivity.sendByPhoneSms(activity, activity.selectedIds);
		activity.finish();
	}
}
