/*
 * Positive-button handler of the e-mail confirmation dialog: sends the invitation to the
 * activity's ticked contacts, then removes the dialog so its count is rebuilt.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Sends the e-mail invitation to the selected contacts.
 */
final class EmailSelectionListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;

	EmailSelectionListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.sendEmail(activity.selectedIds);
		activity.removeDialog(InviteFriendsActivity.DIALOG_EMAIL_SELECTED);
	}
}
