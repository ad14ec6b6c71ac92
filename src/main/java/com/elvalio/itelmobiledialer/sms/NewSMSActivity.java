/*
 * Composes an SMS to one or more recipients and hands it to the dialer in a local broadcast
 * instead of sending it here. Numbers are added by typing or through the contact picker, whose
 * result either becomes a row at once or goes through a choice dialog built from phoneList. Each
 * row in numbersContainer is backed by a ContactNumber at the same index in selectedNumbers, which
 * RemoveNumberListener depends on. Balance and registration updates arrive through
 * NewSmsUpdateReceiver and are applied via the handler.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NewSMSActivity extends Activity{
	
	private EditText recipientField;
	private TextView messageBody;
	private String[] recipients;
	
	private String contactName;
	
	private Handler handler; 
	
	LinearLayout numbersContainer;
	
	ArrayList selectedNumbers;
	
	/**
	 * Saved in onSaveInstanceState and restored in onCreate, so the number choice dialog still has
	 * its data after the activity is recreated.
	 */
	List phoneList = new LinkedList();

	private BroadcastReceiver dialpadReceiver = new NewSmsUpdateReceiver(this);

	@Override
	protected Dialog onCreateDialog(int id) {
		// the first element is the contact name, the rest are its numbers; phoneList keeps both,
		// so a dialog recreated from the saved list has them too
    	String dialogName = (String) phoneList.get(0);
    	String[] items = (String[]) phoneList.subList(1, phoneList.size()).toArray(new String[0]);
    	
		return new AlertDialog.Builder(this).setTitle(dialogName)
				.setIcon(R.drawable.icon)
				.setItems(items, new NumberChoiceListener(this)).create();
	}
	
    /**
     * Adds the number to selectedNumbers and a matching removable row to numbersContainer, shows
     * the contact name when it is non-empty and the raw number otherwise, and clears the typed
     * field. The remove button's tag is the object just added, which RemoveNumberListener finds
     * again with indexOf.
     */
    public final void addNumberView(ContactNumber numberObj) {
    	LinearLayout numberView = (LinearLayout) View.inflate(this, R.layout.sms_number_item, null);
    	
    	selectedNumbers.add(numberObj);
    	
    	TextView numberText = (TextView) numberView.findViewById(R.id.number);
		
		if(!numberObj.name.equals("")) {
			numberText.setText(numberObj.name);
		}else {
			numberText.setText(numberObj.number);
		}
		
		recipientField.setText("");
		
		if(selectedNumbers.size()>0) numbersContainer.setVisibility(View.VISIBLE); 
		
		Button removeButton = (Button) numberView.findViewById(R.id.remove_button);
		removeButton.setTag(selectedNumbers.get(selectedNumbers.size()-1));
		removeButton.setOnClickListener(new RemoveNumberListener(this));
		
		numbersContainer.addView(numberView);
	}
	
	public final void showInfo(String info) {
		// The view is changed in a task queued on the handler created in onCreate, so this must
		// not be called before onCreate has set the handler.
		handler.post(new NewSmsInfoTask(this, info));
	}
	
	public final void setRegistrationIcon(boolean isRegistered) {
		int resource = isRegistered ? R.drawable.active : R.drawable.inactive; 
		
		handler.post(new NewSmsRegistrationTask(this, resource));  	
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
     
        if(resultCode == Activity.RESULT_OK) {
        	
			// The list holds the picked contact's name followed by its numbers, so a size below 2
			// means no number and exactly 2 means one number. That number is added with its digits
			// only, e.g. "+44 20 7946" becomes "44207946"; larger lists open the choice dialog.
			phoneList = ContactPicker.getInstance().getContactNumbers(this, data.getData());
			
			int size = phoneList.size(); 
			if(size<2) Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
			else if(size == 2) {
				// The name is looked up again from the number rather than taken from element 0; a
				// null result becomes an empty name, so addNumberView shows the number.
				String name = ContactInfo.getContactName(getApplicationContext(), (String) phoneList.get(1));
				addNumberView(new ContactNumber(name == null ? "" : name, ((String) phoneList.get(1)).replaceAll("\\D", "")));
			}
			else {
		        // The dialog is rebuilt each time, so it shows the contact just picked.
		        removeDialog(requestCode);  
		        showDialog(requestCode);
			}
        }
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			
		case R.id.send_sms:
			
			String number = recipientField.getText().toString();
			// Text still in the recipient field counts as one more recipient, added without a row
			// view just before sending.
			if(!number.equals("")) selectedNumbers.add(new ContactNumber(number));
			
			recipients = new String[selectedNumbers.size()];
			for (int i = 0; i < selectedNumbers.size(); i++) {
				recipients[i] = ((ContactNumber)selectedNumbers.get(i)).number;
			}
			
			// This check comes after recipients is built, so with no numbers an empty array is
			// made and nothing is sent.
			if(selectedNumbers.size()==0) {
				Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show(); 
				return;
			}
			
			Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			i.putExtra("sendsms", "");
			i.putExtra("to1",recipients);
			i.putExtra("compose", messageBody.getText().toString());
			
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			finish();
			break;
			
		case R.id.cancel_sms:
			finish();
			break;
			
		case R.id.add_contact:
			
			// An empty field opens the contact picker, whose result returns to onActivityResult
			// with add_contact as request code; a typed number is added as typed, without removing
			// non-digits.
			if(recipientField.getText().toString().equals("")) {  
				ContactPicker.getInstance().pickContact(this, R.id.add_contact);
			}else {
				String typedNumber = recipientField.getText().toString();
				String name = ContactInfo.getContactName(getApplicationContext(), typedNumber); 
				addNumberView(new ContactNumber(name == null ? "" : name, typedNumber));
			}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		handler = new Handler();
		
		setContentView(R.layout.sms_new_sms_layout);
		
		recipientField = (EditText) findViewById(R.id.recipient_number);
		messageBody = (EditText) findViewById(R.id.message_body); 
		
		recipients = new String[3];
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if(extras.containsKey("to1")) {
				String number = extras.getString("to1");
				recipientField.setText(number);
			}
		}
		
		// Restoring phoneList before any dialog is rebuilt lets a recreated choice dialog read the
		// same contact's numbers.
		if(savedInstanceState != null) {
			phoneList = (List)savedInstanceState.getSerializable("phoneList");
			contactName = savedInstanceState.getString("name");
		}
		selectedNumbers = new ArrayList();
		
		numbersContainer = (LinearLayout) findViewById(R.id.numbers);
		numbersContainer.removeAllViews();
		
		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, 
        		new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		showInfo(ITelMobileDialerGUI.balanceText);
		setRegistrationIcon(SipProvider.registered);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	outState.putString("name", contactName);
    	outState.putSerializable("phoneList", (Serializable) phoneList);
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
