/*
 * Opens SendMessageActivity for the tapped history row and passes its _id and number as extras,
 * under the same names the adapter read from the cursor.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

final class HistoryClickListener implements View.OnClickListener
{
	private final String number;
	private final long rowId;
	final HistoryAdapter adapter;

	HistoryClickListener(final HistoryAdapter adapter, long rowId, String number)
	{
		this.adapter = adapter;
		this.rowId = rowId;
		this.number = number;
	}
	
	@Override
	public final void onClick(final View v)
	{
		Intent intent = new Intent(adapter.fragment.getActivity(), SendMessageActivity.class);
		// setFlags replaces any other flags on the intent with FLAG_ACTIVITY_BROUGHT_TO_FRONT.
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("_id", rowId);
		intent.putExtra("number", number);
		adapter.fragment.startActivity(intent);
	}
}
