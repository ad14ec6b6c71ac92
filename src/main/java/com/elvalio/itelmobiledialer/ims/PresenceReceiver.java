/*
 * Updates the message activity from broadcast extras. A status_changed code sets the presence
 * icon; failing that, an update_balance string or an update_registration_image flag is passed to
 * the activity. Only the first of these keys found in that order is handled.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class PresenceReceiver extends BroadcastReceiver
{
	final SendMessageActivity activity;
	PresenceReceiver(SendMessageActivity activity)
	{
		this.activity = activity;
	}
	public final void onReceive(Context context, Intent intent)
	{
		int value;
		final Bundle extras = intent.getExtras();

		// An intent without extras changes nothing.
		if (extras != null) {
			value = extras.getInt("status_changed", -1);

			// A missing code reads as -1 and falls through to the other keys. Codes map 1 to
			// online, 2 busy, 3 away and 4 offline; any other code leaves the icon unchanged.
			if (value != -1) {
				if (value == 1) {
					activity.presenceImage.setImageResource(android.R.drawable.presence_online);
				}
				else if (value == 4) {
					activity.presenceImage.setImageResource(android.R.drawable.presence_offline);
				}
				else if (value == 2) {
					activity.presenceImage.setImageResource(android.R.drawable.presence_busy);
				}
				else if (value == 3) {
					activity.presenceImage.setImageResource(android.R.drawable.presence_away);
				}
			}
			else if (extras.
                                        containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
				
					activity.updateBalance(extras.getString(
							"com.elvalio.itelmobiledialer.message.update_balance"));
                                        
			}

            else if (extras.
                    containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
        activity.updateRegistrationImage(extras.getBoolean(
                "com.elvalio.itelmobiledialer.message.update_registration_image"));

            }
		}
	}
}
