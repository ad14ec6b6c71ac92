package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SipConfigManager;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * The root screen: waits for the operator's reply from the service, then builds the five tabs
 * (InitTabsRunnable) under a header with the balance and the registration icon.
 */
public class RootActivity extends TabActivity {

	/**
	 * Ids for showDialog. Each one has its own case in onCreateDialog.
	 */
	static final int DIALOG_WAIT = 1;
	static final int DIALOG_NETWORK = 12;
	static final int DIALOG_OP_CODE = 100;

	static SipConfigManager sipConfig;

	TabHost tabHost;
	ImageView registrationStatus;
	TextView infoText;
	boolean operatorRequested;
	String operatorName;
	String operatorWebsite;
	/**
	 * Made while the activity is constructed on the UI thread, so posts from the receivers run
	 * there.
	 */
	Handler handler = new Handler();
	SharedPreferences preferences;

	private BroadcastReceiver rootReceiver;
	private BroadcastReceiver statusReceiver;
	private ProgressDialog waitDialog;
	private boolean wifiSettingsOpened;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		rootReceiver = new RootReceiver(this);
		// Both receivers are unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(rootReceiver, new IntentFilter("splash_intent"));
		statusReceiver = new RootStatusReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		// Opened at boot the service is not running yet; when it is, this does nothing more.
		startService(new Intent(this, DialerService.class));

		// Shown before the request goes out, so the reply always finds the dialog there to close.
		showDialog(DIALOG_WAIT);
		// The operator reply that opened this screen went to the splash screen: ask for a fresh one.
		continueStartup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.onActivityResumed();
		if (wifiSettingsOpened) {
			// Cleared first, so later resumes do not request again.
			wifiSettingsOpened = false;
			continueStartup();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		ActivityHelper.onActivityLeave();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(rootReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		super.onDestroy();
	}

	/**
	 * Has the service connect (again); its operator reply builds the tabs if they are not built yet.
	 */
	void continueStartup() {
		// The reply builds the tabs only while none exist. After that a reconnect, from the Wi-Fi
		// settings or Options, only reconnects.
		operatorRequested = tabHost == null;
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Stops the service and closes the app.
	 */
	void exit() {
		stopService(new Intent(this, DialerService.class));
		finish();
	}

	/**
	 * The service has no operator code: ask for one.
	 */
	void requestOperator() {
		handler.post(new ShowDialogRunnable(this));
	}

	void onNetworkUnavailable() {
		handler.post(new ShowNetworkDialogRunnable(this));
	}

	/**
	 * The requested operator reply came: later ones do not build the tabs again.
	 */
	void onOperatorReceived() {
		operatorRequested = false;
		// Null if the wait dialog was never built.
		if (waitDialog != null)
			waitDialog.dismiss();
		// Dropped from the dialog cache, so a later DIALOG_WAIT builds a new one.
		removeDialog(DIALOG_WAIT);
	}

	/**
	 * One tab: the icon as its indicator, the activity as its content.
	 */
	void addTab(TabHost.TabSpec spec, Drawable icon, Intent content) {
		// An empty label, so the tab shows only its icon.
		spec.setIndicator("", icon);
		spec.setContent(content);
		tabHost.addTab(spec);
	}

	/**
	 * The dial pad is the tab shown first.
	 */
	void finishTabSetup() {
		// Index 2 is the third tab added. It must follow the order in which the tabs are added.
		tabHost.setCurrentTab(2);
	}

	/**
	 * The header shows what the service reported before the tabs were there.
	 */
	void onTabsReady() {
		showBalance(ITelMobileDialerGUI.balanceText);
		showRegistration(SipProvider.registered);
	}

	/**
	 * Kept for the other screens too, since the dial pad may not have been opened yet.
	 */
	void showBalance(String balance) {
		// Stored even before the header exists. Null infoText means the tabs are not built, and
		// onTabsReady shows the value then.
		ITelMobileDialerGUI.balanceText = balance;
		if (infoText != null)
			handler.post(new SetRootInfoTextRunnable(this, balance));
	}

	void showRegistration(boolean registered) {
		// Without the header nothing is shown; onTabsReady catches up from SipProvider.registered.
		if (registrationStatus != null)
			handler.post(new SetRootStatusIconRunnable(this, registered ? R.drawable.active : R.drawable.inactive));
	}

	/**
	 * Back in a tab keeps the app running in the background.
	 */
	public void handleBackPressed() {
		// true moves the task back whichever activity is its root.
		moveTaskToBack(true);
	}

	/**
	 * After the Wi-Fi settings the startup goes on when the user comes back.
	 */
	void onWifiSettingsOpened() {
		wifiSettingsOpened = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Options saved the operator code.
		if (requestCode == 100010)
			continueStartup();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_WAIT:
			// Kept so onOperatorReceived can dismiss it.
			waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(getString(R.string.dialer_connecting));
			waitDialog.setOnCancelListener(new FinishCancelListener(this));
			return waitDialog;
		case DIALOG_NETWORK:
			builder.setTitle(R.string.dialer_network_title);
			builder.setMessage(R.string.dialer_network_message);
			builder.setPositiveButton(R.string.dialer_wifi_settings, new WifiSettingsListener(this));
			builder.setNeutralButton(R.string.dialer_continue, new ConfirmClickListener(this));
			builder.setNegativeButton(R.string.dialer_exit, new RootFinishClickListener(this));
			builder.setOnCancelListener(new RootCancelListener(this));
			return builder.create();
		case DIALOG_OP_CODE:
			EditText input = new EditText(this);
			// Digits only.
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setHint(R.string.operator_code_hint);
			builder.setIcon(R.drawable.icon).setTitle(R.string.operator_code);
			builder.setView(input);
			builder.setPositiveButton(android.R.string.ok, new SaveOpCodeListener(this, input));
			builder.setNeutralButton(R.string.dialer_settings, new OpenOptionsListener(this));
			builder.setOnCancelListener(new ExitCancelListener(this));
			return builder.create();
		}
		// The platform returns null for other ids.
		return super.onCreateDialog(id);
	}
}
