/*
 * Queries message history in the background. When the search box exists, its current text becomes
 * the query. A null or empty query loads the full history; anything else runs
 * searchMessageHistory. The row count goes into the fragment's totalCount for paging, and the
 * cursor is registered with the base loader against CallHistory.MESSAGES_URI.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.database.CallHistory;

final class HistoryLoader extends AbstractCursorLoader
{
	final HistoryFragment fragment;

	HistoryLoader(final HistoryFragment historyFragment, final Context context)
	{
		super(context);
		this.fragment = historyFragment;
	}
	
	@Override
	public final Cursor loadInBackground()
	{
		Cursor cursor = null;
		
		try
		{
			// The box's text, when the view exists, overrides whatever filter stored in query.
			if (fragment.searchText != null)
				fragment.query = fragment.searchText.getText().toString();
	
			if (fragment.query == null || fragment.query.equals(""))
				cursor = CallHistory.getInstance(fragment.getActivity()).getMessageHistory();
			else
				cursor = CallHistory.getInstance(fragment.getActivity()).searchMessageHistory(fragment.query);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		if (cursor != null)
		{
			// Besides recording the count, getCount makes the cursor fill its rows here, off the
			// main thread.
			fragment.totalCount = cursor.getCount();
			registerContentObserver(cursor, CallHistory.MESSAGES_URI);
		}

		return cursor;
	}
}
