/*
 * Forwards local broadcasts to the new-SMS screen: onReceive reads the intent's extras and passes
 * either a balance string to showInfo or a registration boolean to setRegistrationIcon.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Updates the new-SMS screen from local broadcasts: a balance string or a registration flag.
 */
final class NewSmsUpdateReceiver extends BroadcastReceiver
{
  /**
   * Screen whose methods onReceive calls.
   */
  final NewSMSActivity activity;

  NewSmsUpdateReceiver(NewSMSActivity newSmsActivity)
  {
    super();
    this.activity = newSmsActivity;
  }

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    Bundle extras = intent.getExtras();
    // An intent without extras is ignored.
    if (extras != null) {
      // The balance key is checked first, so an intent carrying both keys only updates the
      // balance.
      if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
        activity.showInfo(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
      } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
        // getBoolean gives false when the value is not a boolean.
        activity.setRegistrationIcon(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
      }
    }
  }
}
