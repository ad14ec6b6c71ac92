package com.elvalio.itelmobiledialer.dialer;

/**
 * Shows dialog id 12 on the GUI.
 */
final class ShowDialogTask implements Runnable {
	final ITelMobileDialerGUI gui;

	private ShowDialogTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	ShowDialogTask(ITelMobileDialerGUI gui, byte marker) {
		this(gui);
	}

	@Override
	public final void run() {
		gui.showDialog(12);
	}
}
