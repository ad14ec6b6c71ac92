/*
 * Sets AboutActivity's registration status image to a given drawable; as a Runnable it can be
 * posted to the UI thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class AboutStatusIconRunnable implements Runnable
{
	final AboutActivity activity;
	private final int iconRes;

	AboutStatusIconRunnable(AboutActivity activity, int iconResId)
	{
		this.activity = activity;
		iconRes = iconResId;
	}

	public final void run()
	{
		// The view is looked up on each run, so the About layout must contain registration_status
		// or the next call throws.
		ImageView imgView = (ImageView) activity.findViewById(R.id.registration_status);
		imgView.setBackgroundResource(iconRes);
	}
}
