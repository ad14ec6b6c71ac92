/*
 * Shows one stored SMS from the extras that OpenDetailsListener puts in the intent: the contact's
 * name and photo looked up from the number, the number itself, the formatted date, the text and
 * the send status. It also shows balance and registration state, which DetailsUpdateReceiver
 * updates through the handler while it stays registered.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.mobiledialer.our_call.our_call.R;

public class ShowSMSDetailsActivity extends Activity {
	
	private TextView contactNameView;
	private ImageView contactImageView;
	private TextView numberView;
	private TextView sentTimeView;
	private TextView sentStatusView;
	private TextView messageView;
	
	private Handler handler;
	
	private BroadcastReceiver dialpadReceiver = new DetailsUpdateReceiver(this);
	
	/**
	 * Tasks go through the handler created in onCreate, so this needs onCreate to have run.
	 */
	public final void showInfo(String info) {
		handler.post(new DetailsInfoTask(this, info));
	}
	
	public final void setRegistrationIcon(boolean isRegistered) {
		int resource = isRegistered ? R.drawable.active : R.drawable.inactive; 
		
		handler.post(new DetailsRegistrationTask(this, resource));  	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		setContentView(R.layout.sms_show_details_layout);
		
		handler = new Handler();
		
		contactNameView = (TextView) findViewById(R.id.contact_name);
		contactImageView = (ImageView) findViewById(R.id.contact_image);
		numberView = (TextView) findViewById(R.id.contact_number);
		sentTimeView = (TextView) findViewById(R.id.sms_sent_time);
		sentStatusView = (TextView) findViewById(R.id.sms_sent_status);
		messageView = (TextView) findViewById(R.id.sms_text);
		
		Bundle extras = getIntent().getExtras();
		// Without extras the views keep their layout contents; the receiver and the balance
		// display are set up either way.
		if(extras != null) {
			contactNameView.setText(ContactInfo.getContactName(this, extras.getString("number")));
			contactImageView.setImageURI(ContactInfo.getContactPhotoUri(this, extras.getString("number")));
			numberView.setText(extras.getString("number"));
			sentTimeView.setText(RandomUtil.formatDateTime(this, extras.getLong("date")));
			messageView.setText(extras.getString("message"));
			// Status 0 means successful and 1 failed, the same codes the history adapter uses for
			// its icons; any other value leaves the status view unchanged.
			long status = extras.getLong("status");
			if(status == 0) sentStatusView.setText(R.string.successful);
			else if(status == 1) sentStatusView.setText(R.string.failed);
		}
		
		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, 
        		new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		// Shown at once from the current values; later changes come through the receiver.
		showInfo(ITelMobileDialerGUI.balanceText);
		setRegistrationIcon(SipProvider.registered);
	}
	
	@Override
	protected void onDestroy() {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
    	super.onDestroy();
    }
    
    @Override
    protected void onUserLeaveHint() {
    	super.onUserLeaveHint();
    	ActivityHelper.onActivityLeave();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	ActivityHelper.onActivityResumed();
    }
}
