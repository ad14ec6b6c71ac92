/*
 * Shows the friends list. onCreate starts loader 0, and its FriendsLoader reads friends through
 * the CallHistory that onActivityCreated stores in database. onLoadFinished swaps the resulting
 * cursor into a FriendsAdapter. The adapter is created and attached in onActivityCreated, after
 * onCreateView has inflated the list, and a ScrollPauseListener wraps the same adapter.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.util.ScrollPauseListener;
import com.elvalio.mobiledialer.our_call.our_call.R;

public final class FriendsFragment extends Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>
{
	private FriendsAdapter adapter;
	CallHistory database;
	private ViewGroup rootView = null;
	/**
	 * Kept from onCreate so the adapter can pass it to getLayoutInflater.
	 */
	Bundle savedState = null;
	private ListView listView = null;

	private ScrollPauseListener scrollListener;

	public static Fragment newInstance()
	{
		return new FriendsFragment();
	}
	
	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(final int id, final Bundle args)
	{
		return new FriendsLoader(this, getActivity());
	}
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout, null);
		listView = (ListView) rootView.findViewById(R.id.friend_list);
		
		return rootView;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;

		// Loader 0 is the only one; onCreateLoader ignores the id and always builds a
		// FriendsLoader.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final void onLoaderReset(final android.support.v4.content.Loader<Cursor> loader)
	{
		// Drops the cursor before the loader releases it, so the list stops reading from it.
		adapter.swapCursor(null);
	}

	@Override
	public final void onLoadFinished(final android.support.v4.content.Loader<Cursor> loader, final Cursor cursor)
	{
		// swapCursor hands back the previous cursor without closing it.
		adapter.swapCursor(cursor);
	}
	
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		database = CallHistory.getInstance(getActivity());

		adapter = new FriendsAdapter(this);
		
		scrollListener = new ScrollPauseListener(adapter);
		listView.setOnScrollListener(scrollListener);
		
		// The adapter starts empty and fills when the first load finishes.
		listView.setAdapter(adapter);
	}
}
