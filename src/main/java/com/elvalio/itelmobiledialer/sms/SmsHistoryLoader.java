/*
 * Loads the SMS history cursor in the background for SMSHistoryFragmentActivity and writes its row
 * count into the activity's totalCount, which onLoadFinished and the adapter use for paging.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.database.CallHistory;

final class SmsHistoryLoader extends AbstractCursorLoader {
	
	final SMSHistoryFragmentActivity activity;
	
	SmsHistoryLoader(SMSHistoryFragmentActivity smsFragmentActivity, Context context) {
		super(context);
		activity = smsFragmentActivity;
	}
	
	// loads as many pages of 50 rows as have been requested so far
	@Override
	public final Cursor loadInBackground() {
		Cursor cursor = null;
		
		try {
			// The row limit is page times 50, so page 3 asks for up to 150 rows.
			cursor = CallHistory.getInstance(getContext()).getSmsHistory(activity.page * 50);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// On a query error the cursor stays null and totalCount keeps its old value.
		if (cursor != null) {
			activity.totalCount = cursor.getCount();
			registerContentObserver(cursor, CallHistory.SMS_URI);
		}
		return cursor;
	}
}
