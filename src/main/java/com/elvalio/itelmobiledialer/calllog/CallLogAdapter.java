/*
 * Turns each row of a call-history cursor into a list row. newView inflates the row layout and
 * caches its child views in a CallLogRowHolder tag. bindView runs again each time a row view is
 * reused and refills the number, the formatted time and the type from the cursor's number, date
 * and type columns.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * One row per recorded call: number, time, and the kind of call as an icon and a label.
 */
final class CallLogAdapter extends android.support.v4.widget.CursorAdapter {

	final CallLogActivity activity;

	CallLogAdapter(CallLogActivity activity) {
		// Starts without a cursor; the activity hands one in through swapCursor when its loader
		// finishes.
		super(activity, null, false);
		this.activity = activity;
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The parent is passed only for its layout parameters; the list attaches the row itself.
		View view = activity.getLayoutInflater().inflate(R.layout.calllog_row, parent, false);

		CallLogRowHolder holder = new CallLogRowHolder();
		holder.typeIcon = (ImageView) view.findViewById(R.id.calllog_type_icon);
		holder.number = (TextView) view.findViewById(R.id.calllog_number);
		holder.time = (TextView) view.findViewById(R.id.calllog_time);
		holder.type = (TextView) view.findViewById(R.id.calllog_type);

		// With the holder as its tag, bindView reaches the child views of a recycled row without
		// searching for them again.
		view.setTag(holder);
		return view;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		CallLogRowHolder holder = (CallLogRowHolder) view.getTag();

		holder.number.setText(cursor.getString(cursor.getColumnIndex("number")));
		holder.time.setText(RandomUtil.formatDateTime(context, cursor.getLong(cursor.getColumnIndex("date"))));

		// 1 incoming, 2 outgoing, 3 call-through, 4 missed or failed.
		switch (cursor.getInt(cursor.getColumnIndex("type"))) {
		case 1:
			holder.typeIcon.setImageResource(android.R.drawable.sym_call_incoming);
			holder.type.setText(R.string.calllog_incoming);
			break;
		case 2:
			holder.typeIcon.setImageResource(android.R.drawable.sym_call_outgoing);
			holder.type.setText(R.string.calllog_outgoing);
			break;
		case 3:
			// A call-through shares the outgoing icon and differs only by its label.
			holder.typeIcon.setImageResource(android.R.drawable.sym_call_outgoing);
			holder.type.setText(R.string.calllog_call_through);
			break;
		default:
			// Type 4 and any unlisted value show as missed.
			holder.typeIcon.setImageResource(android.R.drawable.sym_call_missed);
			holder.type.setText(R.string.calllog_missed);
			break;
		}
	}
}
