/*
 * Sets RateActivity's registration status image from a posted runnable; the view is looked up on
 * each run, so the current layout must contain registration_status or run throws.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class SetRateStatusIconRunnable implements Runnable {
	 private final int iconRes;
	 final RateActivity activity;
	 
     SetRateStatusIconRunnable(RateActivity activity, int iconRes)
     {
    	 this.activity=activity;
         this.iconRes = iconRes;
     }
     @Override
     final public void run()
     {
         ImageView imgView = (ImageView) activity.findViewById(R.id.registration_status);
         imgView.setBackgroundResource(iconRes);
     }
 }
