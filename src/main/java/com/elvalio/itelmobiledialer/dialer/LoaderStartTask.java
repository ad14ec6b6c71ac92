/*
 * Runnable that restarts the contacts fragment's loader 0, which runs onCreateLoader again with
 * the current search text.
 */
package com.elvalio.itelmobiledialer.dialer;

final class LoaderStartTask implements Runnable {
	final ContactsFragment fragment;

	LoaderStartTask(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.getLoaderManager().restartLoader(0, null, fragment);
	}
}
