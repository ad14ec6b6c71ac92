/*
 * Runnable that copies the GUI's stored operator text into the operator view.
 */
package com.elvalio.itelmobiledialer.dialer;

final class OperatorTextUpdater implements Runnable {
	final ITelMobileDialerGUI gui;

	OperatorTextUpdater(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.operatorView.setText(gui.operatorText);
	}
}
