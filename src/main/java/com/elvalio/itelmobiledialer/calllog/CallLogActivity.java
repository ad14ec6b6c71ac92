/*
 * Shows the stored call records in a list and keeps the list current through a loader. onCreate
 * starts loader 0, onCreateLoader supplies a CallLogLoader, and each cursor it delivers is swapped
 * into the adapter. On reset the adapter gets null, so it drops a cursor the loader is about to
 * close.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * The call log tab: the calls the store recorded, newest first, reloaded when a call is recorded.
 */
public class CallLogActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private CallLogAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog);

		ListView callList = (ListView) findViewById(R.id.calllog_list);
		// The empty view shows in place of the list while the adapter has no rows, including
		// before the first load finishes.
		callList.setEmptyView(findViewById(R.id.calllog_empty));
		adapter = new CallLogAdapter(this);
		callList.setAdapter(adapter);

		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CallLogLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to the hosting RootActivity, as on the phonebook tab.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((RootActivity) getParent()).handleBackPressed();
			// Consuming the key keeps it from the default handling; this assumes the activity's
			// parent is a RootActivity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
