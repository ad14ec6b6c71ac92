/*
 * Rebuilds the side index just before the contacts window draws, whenever
 * ContactsListFragment.needsReload is set. It queries contacts with phone numbers directly on the
 * calling thread, narrowed by the search text when that is not empty, and feeds the cursor to
 * CustomLinearLayout.buildIndex.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class ContactsReloader implements ViewTreeObserver.OnPreDrawListener {
	final ContactsListFragment fragment;

	ContactsReloader(final ContactsListFragment contacts) {
		this.fragment = contacts;
	}

	@Override
	public final boolean onPreDraw() {
		if (ContactsListFragment.needsReload) {
			// The flag is cleared first, so the query runs once per request rather than on every
			// frame.
			ContactsListFragment.needsReload = false;
			final Cursor c;
			if (fragment.searchText.getText().toString().equals("")) {
				c = ContactsListFragment.appContext.getContentResolver()
						.query(ContactsContract.Contacts.CONTENT_URI,
								new String[] { "_id", "display_name" },
								"has_phone_number = '1'", null,
								"display_name COLLATE LOCALIZED ASC");
			} else {
				c = ContactsListFragment.appContext.getContentResolver().query(
						Uri.withAppendedPath(
								ContactsContract.Contacts.CONTENT_FILTER_URI,
								fragment.searchText.getText().toString()),
						new String[] { "_id", "display_name" },
						"has_phone_number = '1'", null,
						"display_name COLLATE LOCALIZED ASC");
			}
			fragment.sideIndex.setIndex(CustomLinearLayout.buildIndex(c,
					"display_name"));
			// The cursor can be closed here because only the index built from it is kept.
			c.close();
			fragment.scrollText.setVisibility(View.INVISIBLE);
			fragment.sideIndex
					.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
		}
		// Returning true lets the pending draw go ahead.
		return true;
	}
}
