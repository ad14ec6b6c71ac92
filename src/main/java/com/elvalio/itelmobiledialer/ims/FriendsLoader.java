/*
 * Queries the friends list on a background thread through the fragment's CallHistory. If the query
 * throws SQLException, the result is null. A non-null cursor is registered with the base loader
 * against CallHistory.FRIENDS_URI.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.database.CallHistory;

final class FriendsLoader extends AbstractCursorLoader
{
	final FriendsFragment fragment;

	FriendsLoader(final FriendsFragment friendsFragment, final Context context)
	{
		super(context);
		this.fragment = friendsFragment;
	}
	
	@Override
	public final Cursor loadInBackground()
	{
		Cursor cursor = null;
		
		try
		{
			// Needs FriendsFragment.database, which onActivityCreated sets.
			cursor = fragment.database.getFriends();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		if (cursor != null)
		{
			// Ensure the cursor window is filled
			cursor.getCount();
			registerContentObserver(cursor, CallHistory.FRIENDS_URI);
		}
		
		return cursor;
	}
}
