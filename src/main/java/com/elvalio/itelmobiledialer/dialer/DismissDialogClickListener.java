package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Removes the e-mail dialog so it is rebuilt fresh next time.
 */
final class DismissDialogClickListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;
	
	DismissDialogClickListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(InviteFriendsActivity.DIALOG_EMAIL_SELECTED);
	}
}
