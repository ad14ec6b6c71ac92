/*
 * Handles a tap on a number row by passing the row's number to ShowDetailsActivity and revealing
 * its option buttons. It reads the NumberRowHolder tag set by NumberListAdapter and stores the
 * number's digits in the activity's phoneNumber. It then shows the options layout, sets chat and
 * SMS visibility from the registration state, and makes the number list unclickable.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class NumberRowClickListener implements View.OnClickListener {

	final NumberListAdapter adapter;
	
	NumberRowClickListener(NumberListAdapter adapter){
		this.adapter = adapter;
	}
	
	@Override
	public final void onClick(View v) {
				NumberRowHolder holder = (NumberRowHolder)v.getTag();
				
				// Only digits are kept, so "12-34" becomes "1234"; the call-free check below uses
				// this same string.
				adapter.activity.phoneNumber = holder.number.replaceAll("\\D", "");
				adapter.activity.optionsLayout.setVisibility(View.VISIBLE);
				
				// The chat button appears only when registered and the number is marked as call
				// free.
				if (SipProvider.registered && CallHistory.getInstance(adapter.activity).isCallFreeNumber(adapter.activity.phoneNumber)) {
					adapter.activity.imsButton.setVisibility(View.VISIBLE);
				} else {
					adapter.activity.imsButton.setVisibility(View.GONE);
				}
				
				// The SMS button depends only on registration.
				if (SipProvider.registered) {
					adapter.activity.smsButton.setVisibility(View.VISIBLE);
				} else {
					adapter.activity.smsButton.setVisibility(View.GONE);
				}
				
				adapter.activity.phoneNumberList.setClickable(false);
	}

}
