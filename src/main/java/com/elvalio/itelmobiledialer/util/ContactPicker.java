package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a contact and reads the picked contact's name and numbers.
 */
public final class ContactPicker {
	private static ContactPicker instance;

	private ContactPicker() {
	}

	public static synchronized ContactPicker getInstance() {
		if (instance == null) {
			instance = new ContactPicker();
		}
		return instance;
	}

	/**
	 * Opens the contact chooser; the result comes to activity's onActivityResult with requestCode.
	 */
	public void pickContact(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), requestCode);
	}

	/**
	 * The contact's display name followed by its numbers; empty when the contact is not found.
	 */
	public List getContactNumbers(Activity activity, Uri contactUri) {
		ArrayList<String> result = new ArrayList<String>();
		// The projection fixes the column indexes read below: 0 is the id, 1 the display name.
		Cursor contact = activity.getContentResolver().query(contactUri,
				new String[] {Contacts._ID, Contacts.DISPLAY_NAME}, null, null, null);
		if (contact == null) {
			return result;
		}
		String id;
		try {
			// A contact URI with no row gives an empty list, without even a name.
			if (!contact.moveToFirst()) {
				return result;
			}
			id = contact.getString(0);
			result.add(contact.getString(1));
		} finally {
			// Closed in finally, so the early return for a missing row also releases the cursor.
			contact.close();
		}
		// Numbers are matched on the contact's id as a bound argument; a contact without numbers
		// yields only its name.
		Cursor phones = activity.getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.NUMBER},
				Phone.CONTACT_ID + "=?", new String[] {id}, null);
		// A null phone cursor still returns the name already added.
		if (phones == null) {
			return result;
		}
		try {
			while (phones.moveToNext()) {
				result.add(phones.getString(0));
			}
		} finally {
			phones.close();
		}
		return result;
	}
}
