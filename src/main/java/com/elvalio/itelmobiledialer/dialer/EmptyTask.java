/*
 * Runnable whose run does nothing; it only keeps a reference to the GUI.
 */
package com.elvalio.itelmobiledialer.dialer;

final class EmptyTask implements Runnable {
	final ITelMobileDialerGUI gui;

	EmptyTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {}
}
