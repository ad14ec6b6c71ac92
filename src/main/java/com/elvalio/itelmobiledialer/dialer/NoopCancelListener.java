/*
 * Cancel listener that does nothing on cancel; it keeps the activity reference but never uses it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class NoopCancelListener implements DialogInterface.OnCancelListener {
	final InviteFriendsActivity activity;
	
	NoopCancelListener(InviteFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {}
}
