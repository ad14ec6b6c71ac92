/*
 * Shows starred contacts in a list. onCreate starts loader 0, a FavoriteCursorLoader, and
 * onLoadFinished hands its cursor to the FavoriteCursorAdapter built in onCreateView;
 * onLoaderReset takes the cursor away again. onCreateView also stores the application context in
 * the static appContext that the adapter and row click listener read. It also creates the scroll
 * listener the adapter checks while binding.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.ScrollPauseListener;
import com.elvalio.mobiledialer.our_call.our_call.R;

public final class FavoriteFragment extends Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>{
	private ViewGroup rootView = null;
	/**
	 * Bundle given to onCreate, used by the adapter when inflating rows; null on a fresh start.
	 */
	Bundle savedState = null;
	
	private Handler handler = null;
	/**
	 * Set in onCreateView; static and read by FavoriteCursorAdapter and FavoriteRowClickListener.
	 */
	static Context appContext=null;
	private FavoriteCursorAdapter adapter = null;
	private ListView listView = null;
	/**
	 * Created in onCreateView; the adapter reads its scroll state to skip photos during a fling.
	 */
	ScrollPauseListener scrollListener	;
	
	@Override
	public final void onCreate(Bundle state)
	{
		super.onCreate(state);
		savedState = state;
		Log.d("ShowFavoriteFragment", "In method onCreate");
		
		// Id 0 with no arguments; LoaderManager calls onCreateLoader below, or reconnects to an
		// existing loader with that id.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new FavoriteCursorLoader(this, getActivity());	
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
	
		// The application context, not the activity, goes into the static field, so it stays valid
		// beyond this fragment's activity.
		appContext = inflater.getContext().getApplicationContext();
		
		rootView = (ViewGroup)inflater.inflate(R.layout.phonebook_show_favorite,null);
	    
		listView =(ListView) rootView.findViewById(R.id.favorite);

		adapter = new FavoriteCursorAdapter(this);
		// Must exist before the list gets its adapter, since bindView reads it.
		scrollListener = new ScrollPauseListener(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);
		
	    handler = new Handler();
		
	    return rootView;
	}
		
	
	@Override
	public final void onActivityCreated(Bundle state)
	{
		super.onActivityCreated(state);
	}
	
	@Override
	public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		
		// swapCursor does not close the old cursor; the loader closes the cursors it delivered.
		adapter.swapCursor(cursor);
	}

	@Override
	public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// Drops the cursor before the loader closes it, so the list stops reading it.
		adapter.swapCursor(null);
	}
	
	@Override
	public final void onResume()
	{
		super.onResume();
		Log.d("ShowFavoriteFragment", "In method onResume");
	}
	
	@Override
	public final void onPause()
	{
		super.onPause();
		Log.d("ShowFavoriteFragment", "In method onPause");
	}
	
	
}
