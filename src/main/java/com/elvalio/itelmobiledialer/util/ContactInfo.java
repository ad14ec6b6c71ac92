/*
 * Queries the contacts provider through the ContentResolver. The lookups by number share one
 * helper that runs a PhoneLookup filter query and reads one column of the first row.
 * getContactPhoto and loadPhoto first resolve a contact id, by number or by lookup key, and then
 * decode the photo through getPhotoById. Every cursor and stream is closed in a finally block, and
 * a null cursor or an empty result gives null, false or an empty list.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.elvalio.itelmobiledialer.data.NumberEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads names, photos, numbers and the starred flag from the phone's contacts.
 */
public final class ContactInfo {

	private ContactInfo() {
	}

	/**
	 * The value of column in the first contact that has this phone number, or null.
	 */
	private static String lookup(Context context, String number, String column) {
		// Uri.encode keeps characters such as '+' or '#' in the number from breaking the path
		// segment.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first match is used when several contacts share the number.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The display name of the contact with this number, or null when no contact has it.
	 */
	public static String getContactName(Context context, String number) {
		return lookup(context, number, PhoneLookup.DISPLAY_NAME);
	}

	public static Bitmap getContactPhoto(Context context, String number) {
		String id = lookup(context, number, PhoneLookup._ID);
		// The _ID column is read as a string and parsed back to the long id that getPhotoById
		// needs.
		return id == null ? null : getPhotoById(context, Long.parseLong(id));
	}

	public static Uri getContactPhotoUri(Context context, String number) {
		String photo = lookup(context, number, PhoneLookup.PHOTO_URI);
		// PHOTO_URI is null for a contact without a photo, and that gives null here.
		return photo == null ? null : Uri.parse(photo);
	}

	/**
	 * The contact's photo, or null when it has none.
	 */
	public static Bitmap getPhotoById(Context context, long contactId) {
		Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		InputStream stream = Contacts.openContactPhotoInputStream(context.getContentResolver(), contact);
		if (stream == null) {
			return null;
		}
		try {
			// decodeStream gives null when the data cannot be decoded.
			return BitmapFactory.decodeStream(stream);
		} finally {
			try {
				// A failed close is only logged, and the decoded bitmap is still returned.
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Bitmap loadPhoto(Context context, String lookupKey) {
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, new String[] {Contacts._ID},
				Contacts.LOOKUP_KEY + "=?", new String[] {lookupKey}, null);
		if (cursor == null) {
			return null;
		}
		// The id is read before the cursor is closed, so getPhotoById runs with no cursor open.
		long id;
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			id = cursor.getLong(0);
		} finally {
			cursor.close();
		}
		return getPhotoById(context, id);
	}

	public static boolean isFavourite(Context context, String contactId) {
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, new String[] {Contacts.STARRED},
				Contacts._ID + "=?", new String[] {contactId}, null);
		if (cursor == null) {
			return false;
		}
		try {
			// STARRED is 1 for a starred contact; an unknown id gives false.
			return cursor.moveToFirst() && cursor.getInt(0) == 1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Every number in the phone book, digits only.
	 */
	public static ArrayList<String> getNumbers(Context context) {
		ArrayList<String> numbers = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.NUMBER},
				null, null, null);
		if (cursor == null) {
			return numbers;
		}
		try {
			while (cursor.moveToNext()) {
				// Non-digits are stripped, so "+1 (555) 010" becomes "1555010".
				numbers.add(cursor.getString(0).replaceAll("\\D", ""));
			}
		} finally {
			cursor.close();
		}
		return numbers;
	}

	/**
	 * The phone numbers of one contact with their type labels.
	 */
	public static ArrayList<NumberEntry> getNumbers(Context context, String contactId) {
		ArrayList<NumberEntry> entries = new ArrayList<NumberEntry>();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[] {Phone.NUMBER, Phone.TYPE, Phone.LABEL},
				Phone.CONTACT_ID + "=?", new String[] {contactId}, null);
		if (cursor == null) {
			return entries;
		}
		try {
			while (cursor.moveToNext()) {
				NumberEntry entry = new NumberEntry();
				// Unlike the other getNumbers, this keeps the number as stored, with its
				// formatting.
				entry.number = cursor.getString(0);
				entry.rowType = cursor.getInt(1);
				// getTypeLabel turns the type code into a localized label and uses LABEL only for
				// the custom type.
				entry.type = Phone.getTypeLabel(context.getResources(), entry.rowType, cursor.getString(2));
				entries.add(entry);
			}
		} finally {
			cursor.close();
		}
		return entries;
	}
}
