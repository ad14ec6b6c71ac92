/*
 * Runnable posted by scrollToSection that writes the current section letter into the fragment's
 * floating scroll label.
 */
package com.elvalio.itelmobiledialer.phonebook;

final class ScrollTextUpdater implements Runnable {
	final ContactsListFragment fragment;
	private final String text;

	ScrollTextUpdater(final ContactsListFragment contacts, final String text) {
		this.fragment = contacts;
		this.text = text;
	}

	@Override
	public final void run() {
		fragment.scrollText.setText(text);
	}
}
