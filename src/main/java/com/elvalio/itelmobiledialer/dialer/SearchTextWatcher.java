/*
 * Runs the contact search again on each edit by passing the whole search box text to
 * filterContacts, which skips reloading when the text is unchanged.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {
	final ContactsFragment fragment;
	
	SearchTextWatcher(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void afterTextChanged(Editable arg0) {}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// querying for contact
		fragment.filterContacts(fragment.searchText.getText().toString());
	}
}
