/*
 * Runnable that applies its enabled flag to the call button; the flag must be set before the task
 * runs.
 */
package com.elvalio.itelmobiledialer.dialer;

final class EnableCallButtonTask implements Runnable {
	final ITelMobileDialerGUI gui;
	boolean enabled;

	EnableCallButtonTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.callButton.setEnabled(enabled);
	}
}
