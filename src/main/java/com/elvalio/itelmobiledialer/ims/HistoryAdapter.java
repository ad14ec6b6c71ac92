/*
 * Binds message history rows. Each row shows a date header only when its day differs from the
 * previous row's, followed by name, number, time, photo, message text and unread badge. bindView
 * also saves the list's scroll position into the fragment. When it binds the last row and the
 * fragment is not atEnd, it restarts the loader, and HistoryFragment restores that position once
 * the result arrives. Names and photos are cached per number for the adapter's life.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.itelmobiledialer.util.EmoticonParser;
import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

final class HistoryAdapter extends android.support.v4.widget.CursorAdapter
{
	final HistoryFragment fragment;
	/**
	 * Maps a number to its contact name; a null lookup result is stored too, so containsKey stops
	 * repeat lookups for numbers with no contact.
	 */
	private HashMap nameCache = new HashMap();
	/**
	 * The same per-number cache for photos, including null for numbers without one.
	 */
	private HashMap photoCache = new HashMap();

	public HistoryAdapter(final HistoryFragment historyFragment)
	{
		super(historyFragment.getActivity(), null, false);
		this.fragment = historyFragment;
	}

	@Override
	public final View newView(final Context context, final Cursor cursor, final android.view.ViewGroup parent)
	{
		Bundle bundle = fragment.savedState;
		LayoutInflater inflater = fragment.getLayoutInflater(bundle);
		View view = inflater.inflate(R.layout.ims_history_items, null);

		HistoryViewHolder holder = new HistoryViewHolder();
		holder.header = (TextView) view.findViewById(R.id.pcl_header);
		holder.name = (TextView) view.findViewById(R.id.pcl_name);
		holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
		holder.number = (TextView) view.findViewById(R.id.pcl_number);
		holder.time = (TextView) view.findViewById(R.id.pcl_time);
		holder.photo = (ImageView) view.findViewById(R.id.contact_image);

		holder.duration = (TextView) view.findViewById(R.id.pcl_duration);
		holder.badge = (TextView) view.findViewById(R.id.notification);
		holder.content = (LinearLayout) view.findViewById(R.id.pcl_content);
		holder.headerLayout = (LinearLayout) view.findViewById(R.id.header);

		view.setTag(holder);
		return view;
	}

	@Override
	public final void bindView(final View view, final Context context, final Cursor cursor)
	{
		// Remember the scroll position so it can be restored after the next load
		fragment.firstVisible = fragment.listView.getFirstVisiblePosition();
		View v = fragment.listView.getChildAt(0);
		// With no child views yet the offset is 0; otherwise it is the top pixel of the first
		// visible row, which is negative when that row is partly scrolled off.
		fragment.scrollOffset = (v == null) ? 0 : v.getTop();

		// Binding the last row, for example position 49 when totalCount is 50, restarts loader 0
		// unless the previous load brought no new rows (atEnd).
		if (cursor.getPosition() == fragment.totalCount - 1 && !fragment.atEnd)
		{
			fragment.getLoaderManager().restartLoader(0, null, fragment);
		}

		HistoryViewHolder holder = (HistoryViewHolder) view.getTag();

		String number = cursor.getString(cursor.getColumnIndex("number"));
		String messageText = cursor.getString(cursor.getColumnIndex("messagecontent"));
		int messagetype = cursor.getInt(cursor.getColumnIndex("messagetype"));
		long date = cursor.getLong(cursor.getColumnIndex("date"));
		long id = cursor.getLong(cursor.getColumnIndex("_id"));

		int current_position = cursor.getPosition();
		// Each row's day string is compared with the previous row's; at position 0
		// moveToPosition(-1) fails, previous_date stays empty and a header is shown.
		String current_date = (new SimpleDateFormat("dd, MMM yyyy")).format(cursor.getLong(cursor
				.getColumnIndex("date")));
		String previous_date = "";
		if (cursor.moveToPosition(current_position - 1))
			previous_date = (new SimpleDateFormat("dd, MMM yyyy")).format(cursor.getLong(cursor
					.getColumnIndex("date")));
		// Moving back is required because the rest of this row's columns are read after this, and
		// a failed move to -1 leaves the cursor before the first row.
		cursor.moveToPosition(current_position);

		// Example: messages at 09:00 and 18:00 on the same day format to the same string, so the
		// second row hides its header.
		if (!previous_date.equalsIgnoreCase("") && current_date.equalsIgnoreCase(previous_date))
		{
			holder.headerLayout.setVisibility(View.GONE);
		}
		else
		{
			holder.headerLayout.setVisibility(View.VISIBLE);
			String date_string = (new SimpleDateFormat("dd, MMM yyyy"))
					.format(cursor.getLong(cursor.getColumnIndex("date")));
			// Today and yesterday get string labels; yesterday is found by formatting the time 24
			// hours before now.
			if (date_string.equals((new SimpleDateFormat("dd, MMM yyyy")).format(new Date())))
				date_string = fragment.getString(R.string.today);
			else if (date_string.equals((new SimpleDateFormat("dd, MMM yyyy"))
					.format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000))))
				date_string = fragment.getString(R.string.yesterday);

			holder.header.setText(date_string);
		}

		holder.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
		// Type 1 shows the incoming icon and type 0 the outgoing icon.
		if (messagetype == 1)
		{
			holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
		}
		else if (messagetype == 0)
		{
			holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
		}

		String buddy_name = null;
		if (!nameCache.containsKey(number))
		{
			buddy_name = ContactInfo.getContactName(fragment.getActivity(), number);
			nameCache.put(number, buddy_name);
		}
		else
		{
			buddy_name = (String) nameCache.get(number);
		}

		// Without a contact name, the number takes the name slot and the number slot shows the
		// unknown string.
		if (buddy_name == null || buddy_name.equals(""))
		{
			holder.name.setText(number);
			holder.number.setText(fragment.getString(R.string.unknown));
		}
		else
		{
			holder.name.setText(buddy_name);
			holder.number.setText(number);
		}

		Bitmap bitmap = null;

		if (!photoCache.containsKey(number))
		{
			bitmap = ContactInfo.getContactPhoto(fragment.getActivity(), number);
			photoCache.put(number, bitmap);
		}
		else
		{
			bitmap = (Bitmap) photoCache.get(number);
		}

		if (bitmap == null)
			holder.photo.setImageResource(R.drawable.pic_phonebook_no_image);
		else
			holder.photo.setImageBitmap(bitmap);

		// The duration view carries the message text with emoticons parsed.
		holder.duration.setText(EmoticonParser.parse(context, messageText));

		// The unread count is queried on every bind rather than cached, so it follows the current
		// database.
		int badgeCount = CallHistory.getInstance(fragment.getActivity()).getUnreadCount(number);
		if (badgeCount > 0)
		{
			holder.badge.setVisibility(View.VISIBLE);
			holder.badge.setText(String.valueOf(badgeCount));
		}
		else
		{
			holder.badge.setVisibility(View.GONE);
		}

		// The listener goes on the content area rather than the whole row and carries this row's
		// _id and number.
		holder.content.setOnClickListener(new HistoryClickListener(this, id, number));
	}

	/**
	 * Returning false makes the ListView ask isEnabled for each position, which keeps the base
	 * class default here.
	 */
	@Override
	public final boolean areAllItemsEnabled()
	{
		return false;
	}
}
