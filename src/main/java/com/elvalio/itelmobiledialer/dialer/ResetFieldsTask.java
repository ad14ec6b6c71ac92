/*
 * Runnable that clears the dialed number wherever it is kept: the shared last number, the GUI's
 * text and builder, and the rate, duration and number views.
 */
package com.elvalio.itelmobiledialer.dialer;

final class ResetFieldsTask implements Runnable {
	final ITelMobileDialerGUI gui;

	ResetFieldsTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		ITelMobileDialerGUI.lastNumber = "";
		gui.numberText = "";

		gui.rateView.setText("");
		gui.durationView.setText("");

		gui.numberBuilder = new StringBuilder();
		gui.numberView.setText("");
	}
}
