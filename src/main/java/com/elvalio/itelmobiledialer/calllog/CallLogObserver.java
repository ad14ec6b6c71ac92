package com.elvalio.itelmobiledialer.calllog;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.database.CallRecord;
import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Watches the system call log. When a call-through placed through the system dialer has ended
 * (its row is in the call log), the call is recorded in the app's call history and the native
 * dialer is intercepted again.
 */
public final class CallLogObserver extends ContentObserver {
	private final DialerService service;
	private final CallRecord callInfo;

	public CallLogObserver(Handler handler, DialerService service, CallRecord callInfo) {
		super(handler);
		this.service = service;
		this.callInfo = callInfo;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Only a call-through in progress is recorded. Other changes to the call log, and any
		// change after the flag is cleared, are ignored.
		if (callInfo.callType != 3 || !DialerService.callThroughActive) {
			return;
		}
		// The system logs the dialled string (access number, pauses, codes), so the newest row
		// since the call started is taken rather than a row matching the number.
		Cursor cursor = service.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] {CallLog.Calls.DATE, CallLog.Calls.DURATION},
				CallLog.Calls.DATE + ">=?", new String[] {Long.toString(callInfo.startTime)},
				CallLog.Calls.DATE + " DESC");
		if (cursor == null) {
			return;
		}
		try {
			// With no row since the call started, the call is not logged yet. Both flags stay set,
			// and a later change tries again.
			if (!cursor.moveToFirst()) {
				return;
			}
			CallRecord record = new CallRecord();
			record.number = callInfo.number;
			// Start time and duration come from the system row, where duration is in seconds. The
			// number is the one the user dialled, not the logged string.
			record.startTime = cursor.getLong(0);
			record.duration = cursor.getLong(1);
			record.callType = 3;
			CallHistory.getInstance(service).addCallRecord(record);
		} finally {
			cursor.close();
		}
		// Cleared only after a row was stored, so later call log changes do not record the same
		// call twice.
		DialerService.callThroughActive = false;
		DialerService.dialerIdle = true;
	}
}
