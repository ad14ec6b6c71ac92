package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sends dialer broadcasts to the GUI, handling only the first matching key in the fixed order
 * below.
 */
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
		// A broadcast with no extras is ignored.
		if((bundle = intent.getExtras()) == null)
			return;
		// Order matters: an intent with several keys acts only on the earliest one checked.
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.reset_text"))
		{
			gui.resetText();
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
		{
			String s = bundle.getString("com.elvalio.itelmobiledialer.message.update_balance");
			gui.updateBalance(s);
			return;
		}
		// Because update_number is handled here, the later clearNumber branch with the same key is
		// never reached.
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number"))
		{
			String s1 = bundle.getString("com.elvalio.itelmobiledialer.message.update_number");
			gui.updateNumber(s1);
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_info"))
		{
			String s2 = bundle.getString("com.elvalio.itelmobiledialer.message.update_info");
			gui.updateInfo(s2);
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name"))
		{
			String s3 = bundle.getString("com.elvalio.itelmobiledialer.message.update_operator_name");
			gui.updateOperatorName(s3);
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website"))
		{
			String s4 = bundle.getString("com.elvalio.itelmobiledialer.message.update_operator_website");
			gui.updateOperatorWebsite(s4);
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number"))
		{
			gui.clearNumber();
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status"))
		{
			String s5 = bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status");
			gui.updateDisplayStatus(s5);
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
		{
			// Defaults to false if the value is not a boolean.
			boolean flag = bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
			gui.updateRegistrationImage(flag);
			return;
		}
		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button"))
		{
			boolean flag1 = bundle.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button");
			gui.enableCallButton(flag1);
			return;
		}
		// The short keys rate_duration and startcall are checked last, after all the prefixed
		// keys.
		if(bundle.containsKey("rate_duration"))
		{
			String s6 = bundle.getString("rate_duration");
			gui.updateRateDuration(s6);
			return;
		}
		if(bundle.containsKey("startcall"))
		{
			String s7 = bundle.getString("startcall");
			gui.startCall(s7);
			return;
		} else
		{
			return;
		}
	}
}
