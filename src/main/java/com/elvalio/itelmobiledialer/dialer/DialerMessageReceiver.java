/*
 * Routes dialer broadcasts to the GUI by testing the intent extras for known keys in a fixed
 * order. It calls the matching update for the first key found and returns, so one broadcast acts
 * on one key only. Intents without extras, or with no known key, are ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class DialerMessageReceiver extends BroadcastReceiver
{
	final ITelMobileDialerGUI gui;

	DialerMessageReceiver(ITelMobileDialerGUI itelmobiledialergui)
	{
		super();
		gui = itelmobiledialergui;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Bundle bundle;
		// Without extras there is nothing to route, and the intent is dropped.
		if((bundle = intent.getExtras()) == null)
			return;
		// The order of the tests is the priority order: reset_text wins if a bundle carries
		// several keys.
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.reset_text"))
		{
			gui.resetText();
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
		{
			// Bundle.getString returns null when the value is missing or not a String, so the GUI
			// update may receive null.
			gui.updateBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number"))
		{
			gui.updateNumber(bundle.getString("com.elvalio.itelmobiledialer.message.update_number"));
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_info"))
		{
			gui.updateInfo(bundle.getString("com.elvalio.itelmobiledialer.message.update_info"));
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name"))
		{
			gui.updateOperatorName(bundle.getString("com.elvalio.itelmobiledialer.message.update_operator_name"));
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website"))
		{
			gui.updateOperatorWebsite(bundle.getString("com.elvalio.itelmobiledialer.message.update_operator_website"));
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number"))
		{
			gui.clearNumber();
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status"))
		{
			gui.updateDisplayStatus(bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
		{
			// Bundle.getBoolean returns false when the value is missing or not a boolean.
			gui.updateRegistrationImage(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button"))
		{
			gui.enableCallButton(bundle.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
			return;
		}
		// These two keys have no package prefix, unlike the keys above.
		if(bundle.containsKey("rate_duration"))
		{
			gui.updateRateDuration(bundle.getString("rate_duration"));
			return;
		}
		if(bundle.containsKey("startcall"))
		{
			gui.startCall(bundle.getString("startcall"));
			return;
		} else
		{
			return;
		}
	}
}
