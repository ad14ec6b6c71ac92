/*
 * Queued by ShowSMSDetailsActivity.setRegistrationIcon, it sets the registration status image's
 * background to the resource chosen there, the active or inactive drawable.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.ImageView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class DetailsRegistrationTask implements Runnable
{
  final ShowSMSDetailsActivity activity;
  private final int resId;
  
  DetailsRegistrationTask(ShowSMSDetailsActivity detailsActivity, int resourceId)
  {
    this.activity = detailsActivity;
    this.resId = resourceId;
  }
  
  @Override
  public final void run()
  {
    ((ImageView)this.activity.findViewById(R.id.registration_status)).setBackgroundResource(this.resId);
  }
}
