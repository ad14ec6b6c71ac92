package com.elvalio.itelmobiledialer.dialer;

/**
 * Posted to the UI thread; set enabled before posting.
 */
final class EnableCallButtonTask implements Runnable {
	final ITelMobileDialerGUI gui;
	boolean enabled;

	private EnableCallButtonTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	/**
	 * The byte marker is ignored and only selects this constructor.
	 */
	EnableCallButtonTask(ITelMobileDialerGUI gui, byte marker) {
		this(gui);
	}

	@Override
	public final void run() {
		gui.callButton.setEnabled(enabled);
	}
}
