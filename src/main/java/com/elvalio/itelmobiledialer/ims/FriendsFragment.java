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

/**
 * Lists friends from CallHistory, loaded through loader 0 and refreshed when FRIENDS_URI changes.
 */
public final class FriendsFragment extends Fragment implements android.support.v4.app.y
{
	private FriendsAdapter adapter;
	CallHistory database;
	private ViewGroup rootView = null;
	Bundle savedState = null;
	private ListView listView = null;

	private ScrollPauseListener scrollListener;

	public static Fragment newInstance()
	{
		return new FriendsFragment();
	}
	
	@Override
	public final android.support.v4.content.f a()
	{
		// A new loader is built on each create and reads the database field of this fragment, so
		// that must be set first.
		return new FriendsLoader(this, c());
	}
	
	@Override
	public final View a(final LayoutInflater inflater, final Bundle savedInstanceState)
	{
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout, null);
		listView = (ListView) rootView.findViewById(R.id.friend_list);
		
		return rootView;
	}

	/**
	 * Loader 0 starts here, after the views exist, so its callbacks can reach the adapter.
	 */
	@Override
	public final void a(final Bundle savedInstanceState)
	{
		super.a(savedInstanceState);
		savedState = savedInstanceState;

		g().a(0, this);
	}

	@Override
	public final void a(final android.support.v4.content.f arg0)
	{
		// Drops the cursor on reset so the adapter holds no reference to a closed one.
		adapter.c(null);
	}

	@Override
	public final void a(final android.support.v4.content.f arg0, final Object arg1)
	{
		Cursor cursor = (Cursor) arg1;
		adapter.c(cursor);
	}
	
	/**
	 * The list view found in view creation must exist here, as the adapter and scroll listener are
	 * attached to it.
	 */
	@Override
	public final void b(final Bundle savedInstanceState)
	{
		super.b(savedInstanceState);
		database = CallHistory.getInstance(c());

		adapter = new FriendsAdapter(this);
		
		scrollListener = new ScrollPauseListener(adapter);
		listView.setOnScrollListener(scrollListener);
		
		listView.setAdapter(adapter);
	}
}
