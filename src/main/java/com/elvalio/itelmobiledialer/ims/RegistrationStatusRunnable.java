/*
 * When run, sets the background of the activity's registration_status ImageView to the given
 * drawable resource. As a Runnable it can be handed to a thread or handler.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class RegistrationStatusRunnable implements Runnable
{
	final SendMessageActivity activity;
	private final int imageResId;
	RegistrationStatusRunnable(SendMessageActivity activity, int imageResId)
	{
		this.activity = activity;
		this.imageResId = imageResId;
	}
	public final void run()
	{
		((ImageView) activity.findViewById(R.id.registration_status)).setBackgroundResource(imageResId);
	}
}
