/*
 * Opens ShowSMSDetailsActivity for one history row, handing over the number, text, status and date
 * that the adapter read from the cursor when it bound that row.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.view.View;

final class OpenDetailsListener implements android.view.View.OnClickListener {
	
	final SmsHistoryAdapter owningAdapter;
	private final String number;
	private final String messageText;
	private final long status;
	private final long date;
	
	OpenDetailsListener(SmsHistoryAdapter historyAdapter, String numberValue, String message, long statusValue, long dateValue)
	{
		this.owningAdapter = historyAdapter;
		this.number = numberValue;
		this.messageText = message;
		this.status = statusValue;
		this.date = dateValue;
	}
	
	@Override
	public final void onClick(View v)
	{
		Intent intent = new Intent(owningAdapter.activity, ShowSMSDetailsActivity.class);
		// Keys and types must match what ShowSMSDetailsActivity reads, with status and date passed
		// as longs.
		intent.putExtra("number", number);
		intent.putExtra("message", messageText);
		intent.putExtra("status", status);
		intent.putExtra("date", date);
		owningAdapter.activity.startActivity(intent);
	}
}
