/*
 * Sets the background of ShowDetailsActivity's registration status image to a drawable resource id
 * fixed at construction, as a Runnable to run on the thread that owns the views.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.widget.ImageView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class SetRegistrationStatusRunnable implements Runnable {

	final ShowDetailsActivity activity;
	private final int resourceId;
	
	SetRegistrationStatusRunnable(ShowDetailsActivity activity, int resourceId){
		this.activity = activity;
		this.resourceId = resourceId;
	}
	
	@Override
	public final void run() {
		((ImageView)activity.findViewById(R.id.registration_status)).setBackgroundResource(resourceId);
	}

}
