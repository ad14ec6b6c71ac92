package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Removes dialog 102 so it is rebuilt fresh next time.
 */
final class DismissDialogClickListener implements DialogInterface.OnClickListener {
	final InviteFriendsActivity activity;
	
	DismissDialogClickListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(102);
	}
}
