/*
 * Hosts the message history list and a search box. Typing goes through SearchTextWatcher to
 * filter, which restarts loader 0 only when the query really changes. HistoryLoader then reads
 * searchText, queries either all history or matching history, and stores totalCount.
 * onLoadFinished swaps the cursor in and compares totalCount with lastCount. Growth restores the
 * saved scroll position and clears atEnd; an unchanged count sets atEnd, so HistoryAdapter stops
 * restarting the loader at the last row.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.ScrollPauseListener;
import com.elvalio.mobiledialer.our_call.our_call.R;

public final class HistoryFragment extends Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>
{
	EditText searchText;
	private android.support.v4.widget.CursorAdapter adapter;
	private ViewGroup rootView = null;
	private Handler handler = null;
	Bundle savedState = null;
	String query;
	ListView listView;
	/**
	 * firstVisible and scrollOffset are written by HistoryAdapter on every bind and read back in
	 * onLoadFinished.
	 */
	int firstVisible = 0;
	private int page = 1;
	private final int pageSize = 50;
	/**
	 * Set by HistoryLoader from the cursor's row count; lastCount keeps the value seen at the
	 * previous finished load.
	 */
	int totalCount = 0;
	private int lastCount = 0;
	int scrollOffset = 0;
	/**
	 * Set when a load returns the same count as before, which stops HistoryAdapter from restarting
	 * the loader at the last row.
	 */
	boolean atEnd = false;

	private ScrollPauseListener scrollListener;

	public static Fragment newInstance()
	{
		return new HistoryFragment();
	}

	final private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses searchText's window token, so onCreateView must have run first.
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	
	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(final int id, final Bundle args)
	{
		return new HistoryLoader(this, getActivity());
	}
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
		searchText = (EditText) rootView.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher(this));
		
		return rootView;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final void onLoaderReset(final android.support.v4.content.Loader<Cursor> loader)
	{
		adapter.swapCursor(null);
	}

	@Override
	public final void onLoadFinished(final android.support.v4.content.Loader<Cursor> loader, final Cursor cursor)
	{
		adapter.swapCursor(cursor);

		// Example: a first load of 50 rows against lastCount 0 restores the position and sets
		// lastCount to 50; a reload that still gives 50 sets atEnd.
		if (totalCount != lastCount)
		{
			listView.setSelectionFromTop(firstVisible, scrollOffset);

			lastCount = totalCount;
			page++;
			atEnd = false;
		}
		else
		{
			atEnd = true;
		}
	}

	public final boolean filter(final String text)
	{
		// Empty text is treated as null, so clearing the box means no filter.
		String filter = TextUtils.isEmpty(text) ? null : text;
		// Restarts only when the filter changes: null to null or "ab" to "ab" does nothing, while
		// null to "a" or "a" to null restarts loader 0.
		if ((query != null || filter != null) && (query == null || !query.equals(filter)))
		{
			query = filter;
			getLoaderManager().restartLoader(0, null, this);
		}

		// Always reports true.
		return true;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		handler = new Handler();
		listView = (ListView) rootView.findViewById(R.id.ims_history);

		adapter = new HistoryAdapter(this);

		scrollListener = new ScrollPauseListener(adapter);
		listView.setOnScrollListener(scrollListener);
		
		listView.setAdapter(adapter);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		// The soft keyboard is hidden on both resume and pause.
		hideKeyboard();
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		hideKeyboard();
	}

	public final void onClick(final View v)
	{
	}
}
