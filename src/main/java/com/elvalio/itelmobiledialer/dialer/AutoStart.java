/*
 * Broadcast receiver that opens RootActivity as a launcher-style main activity when the
 * "autostart" value in the MobileDialer preferences equals R.id.auto_start_yes; a missing value
 * also counts as yes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.mobiledialer.our_call.our_call.R;

public class AutoStart extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		SharedPreferences settings = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// The same default is used here and in getInt, so a missing key or a failed read both
		// start the app.
		int autostart = R.id.auto_start_yes;
		try {
			autostart = settings.getInt("autostart", R.id.auto_start_yes);
		} catch (ClassCastException e) {
			// a stored value of another type keeps the default
		}
		
		if (R.id.auto_start_yes == autostart) {
			Intent launchIntent = new Intent(context, RootActivity.class);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Needed because a receiver's context is not an activity, so the activity must start
			// in a new task.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);	
		}
	}

}
