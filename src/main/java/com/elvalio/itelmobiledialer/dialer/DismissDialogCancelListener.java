package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Same removal of the e-mail dialog on cancel as on click.
 */
final class DismissDialogCancelListener implements DialogInterface.OnCancelListener {
	final InviteFriendsActivity activity;

	DismissDialogCancelListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.removeDialog(InviteFriendsActivity.DIALOG_EMAIL_SELECTED);
	}
}
