/*
 * Turns each friend row of a cursor into a list item. newView inflates the row layout once and
 * keeps its views in a FriendViewHolder tag. bindView fills those views from the cursor columns, a
 * photo lookup and the unread count, then attaches an OpenChatListener for the row's number. The
 * cursor arrives later through swapCursor from FriendsFragment, which also supplies the inflater
 * and the activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.itelmobiledialer.util.EmoticonParser;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class FriendsAdapter extends android.support.v4.widget.CursorAdapter
{
	final FriendsFragment fragment;

	public FriendsAdapter(final FriendsFragment friendsFragment)
	{
		// Starts with no cursor and no auto-requery, so rows only appear once the fragment's
		// loader delivers a cursor.
		super(friendsFragment.getActivity(), null, false);
		this.fragment = friendsFragment;
	}

	@Override
	public final View newView(final Context context, final Cursor cursor, final android.view.ViewGroup parent)
	{
		Bundle bundle = fragment.savedState;
		LayoutInflater inflater = fragment.getLayoutInflater(bundle);
		
		View view = inflater.inflate(R.layout.ims_contact_row, null);
		
		FriendViewHolder holder = new FriendViewHolder();
		holder.nameText = (TextView) view.findViewById(R.id.name);
		holder.stateIcon = (ImageView) view.findViewById(R.id.state);
		holder.statusText = (TextView) view.findViewById(R.id.status);
		holder.badge = (TextView) view.findViewById(R.id.notification);
		holder.photo = (ImageView) view.findViewById(R.id.contact_image);

		view.setTag(holder);
		return view;
	}

	@Override
	public final void bindView(final View view, final Context context, final Cursor cursor)
	{
		FriendViewHolder holder = (FriendViewHolder) view.getTag();

		// Columns are looked up by name on each bind, so the friends query must return _id,
		// number, name, presencestate and presencenote.
		int person_id = cursor.getInt(cursor.getColumnIndex("_id"));
		String number = cursor.getString(cursor.getColumnIndex("number"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		int state = cursor.getInt(cursor.getColumnIndex("presencestate"));
		String status = cursor.getString(cursor.getColumnIndex("presencenote"));

		// A null or empty name falls back to the raw number.
		if (name == null || name.equals(""))
			holder.nameText.setText(number);
		else
			holder.nameText.setText(name);

		holder.statusText.setText(EmoticonParser.parse(context, status));

		// Presence code 1 shows online, 3 shows away and 2 shows busy; any other code shows
		// offline.
		if (state == 1)
			holder.stateIcon.setBackgroundResource(android.R.drawable.presence_online);
		else if (state == 3)
			holder.stateIcon.setBackgroundResource(android.R.drawable.presence_away);
		else if (state == 2)
			holder.stateIcon.setBackgroundResource(android.R.drawable.presence_busy);
		else
			holder.stateIcon.setBackgroundResource(android.R.drawable.presence_offline);

		// The photo is looked up by the row's _id on every bind, with a stock placeholder when
		// none is found.
		Bitmap contact_image = ContactInfo.getPhotoById(fragment.getActivity(), person_id);
		if (contact_image == null)
			holder.photo.setImageResource(R.drawable.pic_phonebook_no_image);
		else
			holder.photo.setImageBitmap(contact_image);

		int badgeCount = CallHistory.getInstance(fragment.getActivity()).getUnreadCount(number);
		String count = String.valueOf(badgeCount);
		// A zero count hides the badge with GONE so it takes no space; the text is only set when
		// the badge is visible.
		if (badgeCount > 0)
		{
			holder.badge.setVisibility(View.VISIBLE);
			holder.badge.setText(count);
		}
		else
		{
			holder.badge.setVisibility(View.GONE);
		}

		// A new listener is made on each bind so that a recycled row opens the chat for its
		// current number.
		view.setOnClickListener(new OpenChatListener(this, number));
	}
}
