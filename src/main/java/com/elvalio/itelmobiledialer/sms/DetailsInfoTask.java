/*
 * Queued by ShowSMSDetailsActivity.showInfo through its handler, it writes the given balance text
 * into that activity's info view when the handler runs it.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class DetailsInfoTask implements Runnable
{
  final ShowSMSDetailsActivity activity;
  private final CharSequence text;
  
  DetailsInfoTask(ShowSMSDetailsActivity detailsActivity, CharSequence charSequence)
  {
    this.activity = detailsActivity;
    this.text = charSequence;
  }
  
  @Override
  public final void run()
  {
    ((TextView)this.activity.findViewById(R.id.info)).setText(this.text);
  }
}
