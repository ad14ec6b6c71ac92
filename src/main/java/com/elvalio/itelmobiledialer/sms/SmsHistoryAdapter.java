/*
 * Binds SMS history rows to list items, each with an optional date header, time, status icon, text
 * preview and a click that opens the details screen. Contact name and photo are filled in by tasks
 * queued on the activity's handler, which share this adapter's name and photo caches keyed by
 * number. Binding also records the list's scroll position and restarts the activity's loader when
 * the last loaded row is bound.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public final class SmsHistoryAdapter extends android.support.v4.widget.CursorAdapter {

	/**
	 * Both maps are keyed by number and kept for the adapter's lifetime; a null value records that
	 * a lookup found nothing.
	 */
	HashMap photoCache = new HashMap();
    HashMap nameCache = new HashMap();
    
    final SMSHistoryFragmentActivity activity;
    
	public SmsHistoryAdapter(SMSHistoryFragmentActivity context) {
		
		// Starts without a cursor until onLoadFinished swaps one in; the false flag turns off the
		// base class's auto-requery.
		super(context, null, false);   
		activity = context;
	}

	// a date header is shown on the first row and wherever the day differs from the previous row
	private static boolean needsDateHeader(Cursor cursor)
    {
      boolean result;
      // The cursor is moved back one row to read the previous date and then returned, since
      // bindView keeps reading the current row after this.
      int position = cursor.getPosition();
      // Dates are compared as day-month-year text, so two times on the same calendar day share one
      // header.
      SimpleDateFormat format = new SimpleDateFormat("dd, MMM yyyy");
      String rowDate = format.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
      String previousDate = "";
      
      // On the first row this move fails, previousDate stays empty, and a header is shown.
      if (cursor.moveToPosition(position - 1)) {
    	  previousDate = format.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
      }
      
      cursor.moveToPosition(position);
      if ((previousDate.equalsIgnoreCase("")) || (!rowDate.equalsIgnoreCase(previousDate))) {
    	  result = true;
      }else {
    	  result = false;
      }
    
      return result;
    }

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public final View newView(Context context, Cursor cursor, android.view.ViewGroup parent) {
        
        SmsViewHolder holder = new SmsViewHolder();
        View v = activity.getLayoutInflater().inflate(R.layout.sms_history_items, null);
        
        holder.showHeader = needsDateHeader(cursor);
        
        holder.headerView = (TextView) v.findViewById(R.id.header);
        holder.nameView = (TextView) v.findViewById(R.id.pcl_name);
        holder.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
        holder.numberView = (TextView) v.findViewById(R.id.pcl_number);
        holder.timeView = (TextView) v.findViewById(R.id.pcl_time); 
        holder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
        holder.previewView = (TextView) v.findViewById(R.id.pcl_duration); 
        holder.headerLayout = (LinearLayout) v.findViewById(R.id.header_spec); 
        
        v.setTag(holder);  

        return v;
    }

	@Override
	public final void bindView(View v, Context context, Cursor cursor) {
		
		if (cursor != null) {
        	SmsViewHolder holder = (SmsViewHolder) v.getTag();
        	holder.showHeader = needsDateHeader(cursor);
        	
        	//Saving list position
			activity.savedFirstPosition = activity.historyList.getFirstVisiblePosition();
			View topView = activity.historyList.getChildAt(0);
            activity.savedOffset = (topView == null ? 0 : topView.getTop());
            
            // the last loaded row is shown: load the next page
            if(cursor.getPosition() == activity.totalCount-1 && !activity.reachedEnd) {
            	activity.getSupportLoaderManager().restartLoader(0, null, activity);
            }
			
			if (holder.showHeader) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				SimpleDateFormat format = new SimpleDateFormat("dd, MMM yyyy");
				String dayLabel = format.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
				
				if (dayLabel.equals(format.format(new Date()))) {
					dayLabel = activity.getString(R.string.today);
				} else if (dayLabel.equals(format.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000)))) {
					dayLabel = activity.getString(R.string.yesterday);
				}
				holder.headerView.setText(dayLabel);
			} else {
				holder.headerLayout.setVisibility(View.GONE);
			}

			final String number = cursor.getString(cursor.getColumnIndex("number"));
			final String messageText = cursor.getString(cursor.getColumnIndex("content"));
			final long messageStatus = cursor.getLong(cursor.getColumnIndex("type")); 
			final long messageTime = cursor.getLong(cursor.getColumnIndex("date"));
			
			// Name and photo are queued on the handler instead of set here; the tasks run later
			// and write into this holder.
			activity.handler.post(new ContactNameTask(this, number, holder));
			activity.handler.post(new ContactPhotoTask(this, number, holder));
			
			holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(messageTime)));
			
			// A status other than 0 or 1 keeps this incoming-call icon.
			holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
			if(messageStatus == 0) {
			    holder.typeIcon.setBackgroundResource(R.drawable.sms_successful);
			}else if(messageStatus == 1) {
			    holder.typeIcon.setBackgroundResource(R.drawable.sms_failed);
			}
			// Text of 50 characters or more is cut to 47 plus three dots, so a 60-character
			// message shows its first 47 characters and "...".
			holder.previewView.setText(messageText.length() < 50 ? messageText : messageText.substring(0, 47) + "...");
			
			v.setOnClickListener(new OpenDetailsListener(this, number, messageText, messageStatus, messageTime));
		}
		
	}
}
