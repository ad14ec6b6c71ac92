/*
 * Shows the SMS history list and pages it in 50 rows at a time through a loader whose query grows
 * with page. The adapter restarts the loader when the last loaded row is bound. onLoadFinished
 * compares the new row count with the previous one, then either restores the scroll position and
 * advances page or marks the end. Balance and registration updates come through
 * SmsHistoryUpdateReceiver and are applied on the handler.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.our_call.our_call.R;

public class SMSHistoryFragmentActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    
	SmsHistoryAdapter historyAdapter; 
	
    ListView historyList;
    
    Handler handler = null;
    
    /**
     * savedFirstPosition and savedOffset are written by the adapter on every bind and restore the
     * scroll position after a reload; page is read by the loader.
     */
    int savedFirstPosition = 0, page = 1;
    final private int pageSize = 50;
    /**
     * totalCount is set by the loader to the row count of each result.
     */
    int totalCount = 0, savedOffset = 0;
    /**
     * Row count of the last load that grew; a load returning this same count ends paging.
     */
    private int previousTotal = 0;
    
    /**
     * Set when a load brought no new rows, which stops the adapter from restarting the loader.
     */
    boolean reachedEnd = false;
    
    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SmsHistoryLoader(this, this);
    }

	@Override
	public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		historyAdapter.swapCursor(null);
	}
	
	@Override
	public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		// E.g. with 120 stored rows: page 1 loads 50, page 2 loads 100 and page 3 loads 120. Page
		// 4 also returns 120, so reachedEnd is set and page stays 4.
		historyAdapter.swapCursor(cursor);
		
		// a new page brought more rows: restore the scroll position and move on to the next page
		if(totalCount != previousTotal) {
			historyList.setSelectionFromTop(savedFirstPosition, savedOffset);
			previousTotal = totalCount;
			page++;
			reachedEnd = false;
		}else {
			reachedEnd = true;
		}
	}

	public final void showInfo(String info) {
		handler.post(new SmsHistoryInfoTask(this, info));
	}
	
	public final void setRegistrationIcon(boolean isRegistered) {
		int resource = isRegistered ? R.drawable.active : R.drawable.inactive; 
		
		handler.post(new SmsHistoryRegistrationTask(this, resource));  	
    }
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_sms:
			startActivity(new Intent(this, NewSMSActivity.class));
			break;
			
		case R.id.cancel_sms:
			finish();
			break;
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_history_layout);

        handler = new Handler();
        
        historyList = (ListView) findViewById(R.id.sms_history);
        
        historyAdapter = new SmsHistoryAdapter(this);
        historyList.setAdapter(historyAdapter);
        historyList.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        historyList.setFastScrollEnabled(true);
        
        // Loader id 0 is the one the adapter restarts for later pages.
        getSupportLoaderManager().initLoader(0, null, this);
        
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, 
        		new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        
        showInfo(ITelMobileDialerGUI.balanceText);
        setRegistrationIcon(SipProvider.registered);
    }
    
    @Override
    protected void onDestroy() {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
    	super.onDestroy();
    }

    private BroadcastReceiver dialpadReceiver = new SmsHistoryUpdateReceiver(this);
}
