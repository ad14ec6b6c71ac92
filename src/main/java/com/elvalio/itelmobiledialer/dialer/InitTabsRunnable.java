/*
 * Builds the root tab screen once RootReceiver has the operator reply and posts this runnable to
 * the activity handler. It loads the SIP config and inflates the root layout. It stores views in
 * RootActivity fields that SetRootInfoTextRunnable and SetRootStatusIconRunnable use later. It
 * then adds five tabs in a fixed order: call log, phone book, dialpad, messages or options, and
 * the more page.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SipConfigManager;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class InitTabsRunnable implements Runnable
{
	final RootActivity activity;

	InitTabsRunnable(RootActivity activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		// This must come before the IM check below, which reads this static field.
		RootActivity.sipConfig = SipConfigManager.getInstance();

		// The layout has to be set first, or the findViewById calls below return null.
		activity.setContentView(R.layout.root);
		
		activity.tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		activity.registrationStatus = (ImageView) activity.findViewById(R.id.registration_status);
		activity.infoText = (TextView) activity.findViewById(R.id.info);

		TabHost.TabSpec tabSpec1 = activity.tabHost.newTabSpec("tide1");
		TabHost.TabSpec tabSpec2 = activity.tabHost.newTabSpec("tid2");
		TabHost.TabSpec tabSpec3 = activity.tabHost.newTabSpec("tid3");
		TabHost.TabSpec tabSpec4 = activity.tabHost.newTabSpec("tid4");
		TabHost.TabSpec tabSpec5 = activity.tabHost.newTabSpec("tid5");

		Drawable drawable1 = activity.getResources().getDrawable(R.drawable.history);
		activity.addTab(tabSpec1, drawable1,
				new Intent(activity, com.elvalio.itelmobiledialer.calllog.CallLogActivity.class));

		Drawable drawable2 = activity.getResources().getDrawable(R.drawable.contacts);
		activity.addTab(tabSpec2, drawable2, new Intent(activity,
				com.elvalio.itelmobiledialer.phonebook.PhoneBookFragmentActivity.class));

		Drawable drawable3 = activity.getResources().getDrawable(R.drawable.dialpad);
		activity.addTab(tabSpec3, drawable3, new Intent(activity,
				ITelMobileDialerGUI.class));

		// With IM on, the fourth tab opens messaging; otherwise the same slot opens Options.
		if (RootActivity.sipConfig.IM)
		{
			Drawable drawable4 = activity.getResources().getDrawable(R.drawable.messages);
			activity.addTab(tabSpec4, drawable4,
					new Intent(activity, com.elvalio.itelmobiledialer.ims.IMSFragmentActivity.class));
		}
		else
		{
			Drawable drawable4 = activity.getResources().getDrawable(R.drawable.settings_tab);
			activity.addTab(tabSpec4, drawable4,
					new Intent(activity, Options.class));
		}
		
		Drawable drawable5 = activity.getResources().getDrawable(R.drawable.more);
		activity.addTab(tabSpec5, drawable5,
				new Intent(activity, MorePageActivity.class));		
		// This runs only after all five tabs are in place.
		activity.finishTabSetup();

		activity.onTabsReady();
	}
}
