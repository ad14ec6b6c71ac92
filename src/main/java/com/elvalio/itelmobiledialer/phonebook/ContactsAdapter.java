/*
 * Binds each contact cursor row to an inflated phonebook row showing a letter header when the row
 * starts a new initial, the name, the photo and a presence icon. newView inflates through the
 * owning fragment and caches the subviews in a RowHolder tag, and bindView refills them on every
 * bind, recycled rows included. Photo and presence lookups are skipped while
 * ContactsListFragment's scroll listener reports a fling. Each bind attaches fresh click and touch
 * listeners carrying that row's name and id.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.PresenceCache;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.util.ScrollPauseListener;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

final class ContactsAdapter extends android.support.v4.widget.CursorAdapter {

	final ContactsListFragment fragment;
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private HashMap headerCache = new HashMap();

	public ContactsAdapter(final ContactsListFragment contacts) {
		super(ContactsListFragment.appContext, null, false);
		this.fragment = contacts;
	}

	/**
	 * Decides whether the row at the cursor's current position starts a new section. It returns
	 * true for the first row, where there is no previous row so previous stays empty. It also
	 * returns true when the current name begins with a letter that differs, upper-cased, from the
	 * previous name's first character. For example "Anna" followed by "Bob" gives a header, "Bob"
	 * then "bill" does not, and after the first row a name starting with a digit never gets one.
	 */
	private static boolean isHeaderNeeded(final Cursor cursor) {
		int n = -1;
		final int position = cursor.getPosition();
		final String current = cursor.getString(cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		String previous = "";
		if (cursor.moveToPosition(position - 1)) {
			previous = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		}
		// The position must be restored, because newView and bindView keep reading columns from
		// this same cursor after the call.
		cursor.moveToPosition(position);
		if (previous.equalsIgnoreCase("")) {
			n = 0;
		} else if (Character.isLetter(current.toUpperCase(Locale.ENGLISH)
				.charAt(0))
				&& !(current.toUpperCase(Locale.ENGLISH).substring(0, 1))
				.equalsIgnoreCase(previous.toUpperCase(Locale.ENGLISH)
						.substring(0, 1))) {
			n = 1;
		}
		return n == 1 || n == 0;
	}

	/**
	 * Returning false makes ListView consult isEnabled for each position instead of assuming every
	 * row is enabled.
	 */
	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public final View newView(final Context context, final Cursor cursor, final android.view.ViewGroup parent) {
		final Bundle savedInstanceState = fragment.savedState;
		final LayoutInflater layoutInflater = fragment.getLayoutInflater(savedInstanceState);
		final View rowView = layoutInflater.inflate(
				R.layout.phonebook_contact_row, null);
		final RowHolder rowHolder = new RowHolder();
		rowHolder.nameView = (TextView) rowView.findViewById(R.id.tvName);
		rowHolder.callFreeView = (ImageView) rowView
				.findViewById(R.id.callfree);
		rowHolder.photoView = (ImageView) rowView
				.findViewById(R.id.contact_image);
		rowHolder.headerView = (TextView) rowView.findViewById(R.id.header);
		rowHolder.contentLayout = (LinearLayout) rowView
				.findViewById(R.id.content);
		rowHolder.headerLayout = (LinearLayout) rowView
				.findViewById(R.id.head);
		rowHolder.showsHeader = isHeaderNeeded(cursor);
		rowView.setTag(rowHolder);
		return rowView;
	}

	@Override
	public final void bindView(final View rowView, final Context context,
			final Cursor cursor) {
		if (cursor != null) {
			final RowHolder rowHolder = (RowHolder) rowView.getTag();
			// Recomputed here because a recycled row may have been created for a different
			// position than the one now bound.
			rowHolder.showsHeader = isHeaderNeeded(cursor);

			final String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			if (rowHolder.showsHeader) {
				rowHolder.headerLayout.setVisibility(View.VISIBLE);
				// Names whose first character is not a letter are grouped under "#".
				if (Character.isLetter(name.charAt(0))) {
					rowHolder.headerView.setText(name.substring(0, 1)
							.toUpperCase());
				} else {
					rowHolder.headerView.setText("#");
				}
			} else {
				rowHolder.headerLayout.setVisibility(View.GONE);
			}
			rowHolder.nameView.setText(name);
			String photoId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
			final long _id = cursor.getLong(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
			// no photos or presence lookups while the list is flinging
			if (fragment.fastScrollListener.getScrollState() != ScrollPauseListener.SCROLL_STATE_FLING) {
				// Rows with a PHOTO_ID open the contact's photo by its _id, and rows without one
				// show the placeholder drawable.
				if (photoId != null) {
					final InputStream photo = ContactsContract.Contacts
							.openContactPhotoInputStream(
									ContactsListFragment.appContext
											.getContentResolver(),
											ContentUris.withAppendedId(
													ContactsContract.Contacts.CONTENT_URI, _id));
					final Bitmap bitmap = BitmapFactory.decodeStream(photo);
					if (photo != null) {
						try {
							photo.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					rowHolder.photoView.setImageBitmap(bitmap);
				} else {
					rowHolder.photoView
					.setImageResource(R.drawable.pic_phonebook_no_image);
				}
				// The free-call icon shows only when PresenceCache holds an entry for this contact
				// and SipProvider reports registration; otherwise a transparent icon fills the
				// slot.
				if (PresenceCache.getInstance(fragment.getActivity(),
						fragment.getLoaderManager()).getPresence(_id) != null
						&& SipProvider.registered) {
					rowHolder.callFreeView
					.setImageResource(R.drawable.ic_phonebook_inaani);
				} else {
					rowHolder.callFreeView
					.setImageResource(R.drawable.ic_phonebook_transparent);
				}
			} else {
				// During a fling every row gets the placeholder and transparent icon, so a
				// recycled row never keeps the previous contact's photo or presence.
				rowHolder.photoView
				.setImageResource(R.drawable.pic_phonebook_no_image);
				rowHolder.callFreeView
				.setImageResource(R.drawable.ic_phonebook_transparent);
			}
			// New listeners are attached on every bind because a recycled view now stands for a
			// different name and id.
			rowHolder.contentLayout.setOnClickListener(new ContactRowClickListener(this, name, _id));
			rowView.setOnTouchListener(new TouchPositionListener(this));
		}
	}
}
