package com.elvalio.itelmobiledialer.dialer;

/**
 * Runnable that does nothing; usable as a placeholder task.
 */
final class EmptyTask implements Runnable {
	final ITelMobileDialerGUI gui;

	private EmptyTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	EmptyTask(ITelMobileDialerGUI gui, byte marker) {
		this(gui);
	}

	@Override
	public final void run() {}
}
