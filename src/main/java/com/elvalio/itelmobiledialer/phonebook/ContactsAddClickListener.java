/*
 * A click handler for the contacts list fragment that fires an insert action on the contacts
 * provider's contact URI.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * The add button opens the system's new-contact screen.
 */
final class ContactsAddClickListener implements View.OnClickListener {

	final ContactsListFragment fragment;

	ContactsAddClickListener(ContactsListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		// The activity is started through the fragment, and since this is startActivity, no result
		// comes back here.
		fragment.startActivity(intent);
	}
}
