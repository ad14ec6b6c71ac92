/*
 * Dialog confirm button that sends the invite message to the contacts the invite screen has
 * selected, then closes that screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class ConfirmInviteListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;

	ConfirmInviteListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		InviteFriendsActivity.sendMessage(activity, activity.selectedIds);
		activity.finish();
	}
}
