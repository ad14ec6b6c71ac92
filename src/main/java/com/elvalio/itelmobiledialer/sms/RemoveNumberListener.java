/*
 * Removes a recipient row and its ContactNumber together, using the button's tag to find the index
 * shared by selectedNumbers and numbersContainer, and hides the container once none are left.
 */
package com.elvalio.itelmobiledialer.sms;

import android.view.View;

final class RemoveNumberListener implements View.OnClickListener {
	final NewSMSActivity activity;
	
	RemoveNumberListener(NewSMSActivity smsActivity)
	{
		activity = smsActivity;
	}
	
	@Override
	public final void onClick(View view)
	{
		int i = activity.selectedNumbers.indexOf(view.getTag());
		activity.numbersContainer.removeViewAt(i);
		activity.selectedNumbers.remove(i);
		
		if(activity.selectedNumbers.size() == 0) {
			activity.numbersContainer.setVisibility(View.GONE);
			activity.numbersContainer.removeAllViews();
		}
	}
}
