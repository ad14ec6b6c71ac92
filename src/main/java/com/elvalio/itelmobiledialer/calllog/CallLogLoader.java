package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.database.CallHistory;

/**
 * Loads the recorded calls off the UI thread and watches CALLS_URI for new ones.
 */
final class CallLogLoader extends AbstractCursorLoader {

	CallLogLoader(Context context) {
		super(context);
	}

	@Override
	public final Cursor loadInBackground() {
		Cursor cursor = CallHistory.getInstance(getContext()).getCallRecords();
		// Ensure the cursor window is filled
		cursor.getCount();
		// A notify on CALLS_URI from CallHistory.addCallRecord then reloads the list.
		registerContentObserver(cursor, CallHistory.CALLS_URI);
		return cursor;
	}
}
