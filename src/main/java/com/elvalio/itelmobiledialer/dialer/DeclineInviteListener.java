package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Handles declining with the current selection, then closes the screen.
 */
final class DeclineInviteListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;
	
	DeclineInviteListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		InviteFriendsActivity.onAfterDeclineInvite(activity, activity.selectedIds);
		activity.finish();
	}
}
