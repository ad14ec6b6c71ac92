/*
 * Handles a tap on one contact row by opening ShowDetailsActivity with the row's name under "name"
 * and its id under "_id", the extras ShowDetailsActivity reads. The intent is built from the
 * static appContext of ContactsListFragment and started through the adapter's fragment.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.view.View;

final class ContactRowClickListener implements View.OnClickListener {

	final ContactsAdapter adapter;
	private final String displayName;
	private final long contactId;

	ContactRowClickListener(final ContactsAdapter contactsAdapter,
			final String name, final long contact_id) {
		this.adapter = contactsAdapter;
		this.displayName = name;
		this.contactId = contact_id;
	}

	@Override
	public final void onClick(final View view) {
		final Intent intent = new Intent(
				ContactsListFragment.appContext,
				ShowDetailsActivity.class);
		intent.putExtra("name", displayName);
		intent.putExtra("_id", contactId);
		adapter.fragment.startActivity(intent);
	}
}
