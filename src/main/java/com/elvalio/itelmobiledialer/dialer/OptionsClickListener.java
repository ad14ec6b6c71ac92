/*
 * Dialog button that opens the Options activity and asks for a result under request code 1.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

final class OptionsClickListener implements DialogInterface.OnClickListener {
	final ITelMobileDialerGUI gui;

	OptionsClickListener (ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(gui, Options.class);
		gui.startActivityForResult(intent, 1);
	}
}
