/*
 * Runnable that copies the GUI's stored status text into the status view.
 */
package com.elvalio.itelmobiledialer.dialer;

final class StatusTextUpdater implements Runnable {
	final ITelMobileDialerGUI gui;

	StatusTextUpdater(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.statusView.setText(gui.statusText);
	}
}
