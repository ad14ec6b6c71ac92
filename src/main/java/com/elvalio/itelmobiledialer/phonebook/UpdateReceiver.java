/*
 * Receives broadcasts for ShowDetailsActivity and routes their extras: a balance string goes to
 * setInfoText and a registration flag to setStatusIcon.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class UpdateReceiver extends BroadcastReceiver {
	
	final ShowDetailsActivity activity;
	
	UpdateReceiver(ShowDetailsActivity activity){
		this.activity = activity;
	}
	
	 @Override
     public final void onReceive(Context context, Intent intent) {
         Bundle bundle = intent.getExtras();
         // Broadcasts without extras are ignored.
         if (bundle == null)
             return;
         
         // Balance wins when both keys are present; the registration key is checked only when the
         // balance key is absent.
         if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
             activity.setInfoText(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
         } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
        	 // getBoolean gives false when the value is missing or not a boolean.
        	 activity.setStatusIcon(bundle
                     .getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
         }
     }
}
