/*
 * Binds chat messages for SendMessageActivity. Each row holds both a received and a sent layout,
 * and bindView shows one of them by message type. It fills the text with parsed emoticons and a
 * short time, and for sent messages picks a delivery icon from the status code. A day header
 * appears when the row's date differs from the previous row's. Binding row 0 while the activity
 * has more messages raises its pageCount, calls prepareNextPage and restarts loader 0.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.EmoticonParser;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

final class MessageCursorAdapter extends android.support.v4.widget.CursorAdapter
{
	/**
	 * One formatter serves every bind; headers compare its day strings, so two times on the same
	 * calendar day give equal text.
	 */
	DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
	final SendMessageActivity activity;

	public MessageCursorAdapter(final SendMessageActivity activity)
	{
		// No cursor until the activity's loader delivers one.
		super(activity, null, false);
		this.activity = activity;
	}

	@Override
	public final View newView(final Context context, final Cursor cursor, final android.view.ViewGroup parent)
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.ims_message_row, null);

		MessageViewHolder holder = new MessageViewHolder();
		holder.heLayout = (RelativeLayout) view.findViewById(R.id.he);
		holder.meLayout = (RelativeLayout) view.findViewById(R.id.me);

		holder.timeHeader = (LinearLayout) view.findViewById(R.id.time_header);
		holder.timeHeaderText = (TextView) view.findViewById(R.id.time_header_text);

		holder.heMessage = (TextView) view.findViewById(R.id.message_he);
		holder.heTime = (TextView) view.findViewById(R.id.time_he);

		holder.meMessage = (TextView) view.findViewById(R.id.message_me);
		holder.meTime = (TextView) view.findViewById(R.id.time_me);

		holder.deliveryStatus = (ImageView) view.findViewById(R.id.delivery_status);

		view.setTag(holder);
		return view;
	}

	@Override
	public final void bindView(final View view, final Context context, final Cursor cursor)
	{
		MessageViewHolder holder = (MessageViewHolder) view.getTag();

		String msg = cursor.getString(cursor.getColumnIndex("messagecontent"));
		long time = cursor.getLong(cursor.getColumnIndex("date"));

		// Type 1 selects the received layout; every other value, not just 0, uses the sent layout.
		short message_type = cursor.getShort(cursor.getColumnIndex("messagetype"));
		int delivery_status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));

		int current_position = cursor.getPosition();
		String current_date = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
		String previous_date = "";
		// Row 0 has no previous row, so moveToPosition(-1) fails, previous_date stays empty and
		// the header shows.
		if (cursor.moveToPosition(current_position - 1))
			previous_date = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
		// Puts the cursor back on this row; after a failed move to -1 it would sit before the
		// first row.
		cursor.moveToPosition(current_position);

		if (!previous_date.equalsIgnoreCase("") && current_date.equalsIgnoreCase(previous_date))
		{
			holder.timeHeader.setVisibility(View.GONE);
		}
		else
		{
			String time_text = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));

			// Example: at 10:00, a message from 11:00 the previous calendar day matches the day of
			// now minus 24 hours and gets the yesterday label.
			if (time_text.equals(dateFormat.format(new Date())))
				time_text = activity.getString(R.string.today);
			else if (time_text.equals(dateFormat.format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000))))
				time_text = activity.getString(R.string.yesterday);

			holder.timeHeader.setVisibility(View.VISIBLE);
			holder.timeHeaderText.setText(time_text);
		}

		if (message_type == 1)
		{
			// Both layouts are set on each bind because a recycled row may have shown the other
			// kind of message.
			holder.meLayout.setVisibility(View.GONE);
			holder.heLayout.setVisibility(View.VISIBLE);

			holder.heMessage.setText(EmoticonParser.parse(context, msg));
			holder.heTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time)));
		}
		else
		{
			holder.heLayout.setVisibility(View.GONE);
			holder.meLayout.setVisibility(View.VISIBLE);

			holder.meMessage.setText(EmoticonParser.parse(context, msg));
			holder.meTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time)));

			// Each known status code maps to its own delivery icon, which lives only in the sent
			// layout.
			if (delivery_status == 404)
				holder.deliveryStatus.setImageResource(R.drawable.ims_sending_failed);
			else if (delivery_status == 200)
				holder.deliveryStatus.setImageResource(R.drawable.ims_sending_success);
			else if (delivery_status == 100)
				holder.deliveryStatus.setImageResource(R.drawable.ims_sending_pending);
			else if (delivery_status == -1)
				holder.deliveryStatus.setImageResource(R.drawable.ims_sending_trying);
		}

		// The first row being bound requests the next page of messages
		if (cursor.getPosition() == 0 && !activity.allMessagesLoaded)
		{
			// The order is pageCount, then prepareNextPage, then a restart of loader 0 with the
			// activity as callbacks; once allMessagesLoaded is true, binding row 0 no longer
			// restarts it.
			activity.pageCount++;
			activity.prepareNextPage();

			activity.getSupportLoaderManager().restartLoader(0, null, activity);
		}
	}
}
