package com.elvalio.itelmobiledialer.dialer;

/**
 * Copies gui.statusText into the status view on the UI thread.
 */
final class StatusTextUpdater implements Runnable {
	final ITelMobileDialerGUI gui;

	private StatusTextUpdater(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	StatusTextUpdater(ITelMobileDialerGUI gui, byte marker) {
		this(gui);
	}

	@Override
	public final void run() {
		gui.statusView.setText(gui.statusText);
	}
}
