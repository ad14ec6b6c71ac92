/*
 * Re-filters the contacts list on every text change, reading the fragment's search field rather
 * than the sequence passed in.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {

	final ContactsListFragment contactsPage;
	
	SearchTextWatcher(ContactsListFragment contactsPage) {
		this.contactsPage = contactsPage;
	}
	
	@Override
	public final void afterTextChanged(Editable s) {
		
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * Runs for every edit, including clearing the field, which passes an empty string to filter.
	 */
	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		contactsPage.filter(contactsPage.searchText.getText().toString());
	}
}
