package com.elvalio.itelmobiledialer.dialer;

/**
 * Shows the network dialog on the GUI.
 */
final class ShowDialogTask implements Runnable {
	final ITelMobileDialerGUI gui;

	ShowDialogTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.showDialog(ITelMobileDialerGUI.DIALOG_NETWORK);
	}
}
