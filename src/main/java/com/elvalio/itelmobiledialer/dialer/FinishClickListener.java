/*
 * Dialog button that closes the main dialer screen by finishing its activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	FinishClickListener(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		gui.finish();
	}
}
