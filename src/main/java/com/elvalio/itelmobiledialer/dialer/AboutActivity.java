/*
 * About screen of the dialer: it shows the app version, a status line and a registration icon, and
 * turns taps into web links, a share chooser and a contact dialog whose choices either start
 * another activity or send local broadcasts to the dialer GUI. Status and icon changes are posted
 * to a Handler made in onCreate, so they run on the main thread whichever thread asks. Dialpad
 * broadcasts are received from onCreate until onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.mobiledialer.our_call.our_call.R;

public class AboutActivity extends Activity implements View.OnClickListener {

	/**
	 * Receives local dialpad broadcasts; an intent without extras redraws the current status text
	 * but leaves the icon unchanged.
	 */
	private BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String statusUpdateString = ITelMobileDialerGUI.statusText;
			if (intent.getExtras() != null) {
				// A missing "dialed" extra keeps the status text seeded above.
				statusUpdateString = intent.getExtras().getString("dialed", statusUpdateString);
				updateActiveIcon(SipProvider.registered);				
			}
			showStatus(statusUpdateString);
		}
	};

	private String versionName;
	private Handler handler;
	private AlertDialog contactDialog;

	public final void showStatus(String status) {
		// Relies on handler, which onCreate creates before its first call here.
		handler.post(new AboutInfoUpdater(this, status));
	}

	public final void updateActiveIcon(final boolean active) {
		// Registered shows the active drawable, otherwise the inactive one; the change goes
		// through the same handler, so it keeps its order with status updates.
		final int iconRes = active ? R.drawable.active
				: R.drawable.inactive;
		handler.post(new AboutStatusIconRunnable(this, iconRes));
	}

	@Override
	public void onClick(View v) {
		Intent i = null;
		// Dispatch is by view id; an id with no case does nothing.
		switch (v.getId()) {
		case R.id.facebookpagelink_button:
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_page_link)));
			startActivity(i);
			break;
		case R.id.twitterpagelink_button:
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_page_link)));
			startActivity(i);
			break;
		case R.id.share_button:
			i = new Intent(android.content.Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
			i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
			i.setType("text/plain");
			// Wrapped in a chooser so the user picks the sharing app each time.
			startActivity(Intent.createChooser(i, getString(R.string.share_chooser_title)));
			break;
		case R.id.contactus_button:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			builder.setView(inflater.inflate(R.layout.contact_us_dialog_layout, null));
			builder.setTitle(getString(R.string.contact_us_dialog_title));	
			// Kept in a field so the dialog's call, SMS, email and IMS cases can dismiss it after
			// acting.
			contactDialog = builder.create();
			contactDialog.show();
			break;
		case R.id.contact_us_call_button:
			// Call, SMS and IMS are not started here: each sends a local broadcast carrying the
			// contact number under its own extra key for the dialer GUI to act on.
			i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			i.putExtra("startcall", getString(R.string.contact_number));
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			contactDialog.dismiss();
			break;
		case R.id.contact_us_sms_button:
			i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			i.putExtra("startsms", getString(R.string.contact_number));
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			contactDialog.dismiss();
			break;
		case R.id.contact_us_email_button:
			// Email is handed to another app through ACTION_SEND, addressed by EXTRA_EMAIL with an
			// empty subject and body.
			i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_email)});
			i.putExtra(Intent.EXTRA_SUBJECT, "");
			i.putExtra(Intent.EXTRA_TEXT, "");
			startActivity(i);
			contactDialog.dismiss();
			break;
		case R.id.contact_us_ims_button:
			i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			i.putExtra("startims", getString(R.string.contact_number));
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			contactDialog.dismiss();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Created before showStatus and updateActiveIcon are called below, since both post to it.
		handler = new Handler();

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// Shown after the localized "version" text, for example a versionName of 2.1 reads as
			// that text, a space and 2.1.
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("Tvance", e.getMessage());
		}

		TextView appVersion = (TextView) findViewById(R.id.aboutAppVersion);
		appVersion.setText(getString(R.string.version) + " " + versionName);

		((Button) findViewById(R.id.share_button)).setOnClickListener(this);

		((ImageButton) findViewById(R.id.facebookpagelink_button)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.twitterpagelink_button)).setOnClickListener(this);
		((Button) findViewById(R.id.contactus_button)).setOnClickListener(this);

		// Paired with unregisterReceiver in onDestroy, so dialpad broadcasts reach this screen for
		// its whole life.
		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		// Seeds status and icon from the dialer's static state, since the receiver only reacts to
		// later broadcasts.
		showStatus(ITelMobileDialerGUI.statusText);
		updateActiveIcon(SipProvider.registered);

	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
		super.onDestroy();
	}

}
