/*
 * Lists a contact's phone numbers for ShowDetailsActivity from the adapter's NumberEntry list.
 * getView inflates a row once and caches its views in a NumberRowHolder tag. On every call it
 * copies the entry's number, type text and row type into the holder and sets the call-free icon.
 * NumberRowClickListener later reads the number from that holder.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.data.NumberEntry;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.ArrayList;

final class NumberListAdapter extends ArrayAdapter<NumberEntry> {

	final ShowDetailsActivity activity;
	
	public NumberListAdapter(ShowDetailsActivity activity, Context context,
			ArrayList<NumberEntry> objects) {
		// The superclass gets the row layout too, though getView inflates rows itself.
		super(context, R.layout.phonebook_number_row, objects);
		this.activity = activity;
	}
	
	@Override
	public final View getView(
		int position, View convertView, ViewGroup parent
	) {
		NumberRowHolder holder;
		if (convertView == null) {
			// Inflated against the parent for its layout params but not attached, as ListView
			// requires.
			convertView = activity.getLayoutInflater().inflate(R.layout.phonebook_number_row,parent, false);
			holder = new NumberRowHolder();
			holder.numberView = (TextView)convertView.findViewById(R.id.number);
			holder.typeView = (TextView)convertView.findViewById(R.id.type);
			holder.callFreeView = (ImageView)convertView.findViewById(R.id.callfree);
			convertView.setTag(holder);
		} else {
			holder = (NumberRowHolder)convertView.getTag();
		}
		// The number is kept in the holder because the click listener reads it from the view's
		// tag.
		holder.number = getItem(position).number;
		holder.numberView.setText(getItem(position).number);
		holder.typeView.setText(getItem(position).type);
		holder.rowType = getItem(position).rowType;
		
		// Non-digits are stripped before the lookup, so "(12) 345-6" is checked as "123456"; the
		// icon shows only when registered and that number is call free.
		if (SipProvider.registered && CallHistory.getInstance(activity).isCallFreeNumber(holder.number.replaceAll("\\D", "")) ) {
			holder.callFreeView.setImageResource(R.drawable.ic_phonebook_inaani);
		} else {
			holder.callFreeView.setImageResource(R.drawable.ic_phonebook_transparent);
		}
		
		// Set on every bind; the listener reads the number from the clicked view's tag, so
		// recycled rows stay correct.
		convertView.setOnClickListener(new NumberRowClickListener(this));
		
		return convertView;
	}

}
