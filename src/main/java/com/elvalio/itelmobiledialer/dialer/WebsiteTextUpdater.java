/*
 * Runnable that copies the GUI's stored website text into the website view.
 */
package com.elvalio.itelmobiledialer.dialer;

final class WebsiteTextUpdater implements Runnable {
	final ITelMobileDialerGUI gui;

	WebsiteTextUpdater(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.websiteView.setText(gui.websiteText);
	}
}
