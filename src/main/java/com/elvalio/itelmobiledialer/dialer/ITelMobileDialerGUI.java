package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceBinder;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The dial pad, tab 3 of the root screen: keys build the number, the call button places the call
 * through the service, and the service's broadcasts fill the operator, status, website, rate and
 * duration lines.
 */
public class ITelMobileDialerGUI extends Activity implements View.OnLongClickListener {

	static final int DIALOG_CALL_MODE = 1;
	static final int DIALOG_PICK_NUMBER = 2;
	static final int DIALOG_OP_CODE = 3;
	/**
	 * These ids share one showDialog space with 1 to 3 above and with the invite screen's ids, so
	 * keep them distinct.
	 */
	static final int DIALOG_NETWORK = 12;

	/** Last status line, also shown by the other screens. */
	public static String statusText = "";
	/** Last balance the service sent, shown by the other screens. */
	public static String balanceText = "";
	/** The number on the pad, kept for the next dial pad instance. */
	static String lastNumber = "";

	View callButton;
	DynamicTextView operatorView;
	DynamicTextView statusView;
	DynamicTextView websiteView;
	NumberView numberView;
	TextView rateView;
	TextView durationView;

	String operatorText = "";
	String websiteText = "";
	String numberText = "";
	StringBuilder numberBuilder = new StringBuilder();
	List<String> numberList = new ArrayList<String>();
	String opCode;
	SharedPreferences preferences;

	Handler handler;
	private DialerMessageReceiver messageReceiver;
	private DialerServiceBinder serviceBinder;
	private StatusTextUpdater statusUpdater;
	private OperatorTextUpdater operatorUpdater;
	private WebsiteTextUpdater websiteUpdater;
	private ResetFieldsTask resetTask;
	private EnableCallButtonTask enableTask;
	private ShowDialogTask showDialogTask;
	private EmptyTask emptyTask;
	private boolean wifiSettingsOpened;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// The default is "" and never null; an empty code makes onMainLayoutSet show dialog 3.
		opCode = preferences.getString("op_code", "");
		// onCreate runs on the main thread, so posted view updates run there too.
		handler = new Handler();
		serviceBinder = new DialerServiceBinder(getApplicationContext());

		statusUpdater = new StatusTextUpdater(this);
		operatorUpdater = new OperatorTextUpdater(this);
		websiteUpdater = new WebsiteTextUpdater(this);
		resetTask = new ResetFieldsTask(this);
		enableTask = new EnableCallButtonTask(this);
		showDialogTask = new ShowDialogTask(this);
		emptyTask = new EmptyTask(this);

		// The operator's name and website came with the reply that built the tabs; opened on its
		// own, the dial pad takes them from the provisioning.
		if (getParent() instanceof RootActivity) {
			RootActivity root = (RootActivity) getParent();
			if (root.operatorName != null)
				operatorText = root.operatorName;
			if (root.operatorWebsite != null)
				websiteText = root.operatorWebsite;
		} else {
			operatorText = SipProvider.getStunInfo().operatorName.toString();
			websiteText = SipProvider.getStunInfo().operatorWebsite.toString();
		}

		// The layout is set up before the receiver is registered, so incoming broadcasts find the
		// views in place.
		new LayoutInitTask(this).run();

		messageReceiver = new DialerMessageReceiver(this);
		// The service must broadcast on exactly this action; the invite screen listens on it too.
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (wifiSettingsOpened) {
			// The flag is cleared before checking, so each return from Wi-Fi settings checks only
			// once.
			wifiSettingsOpened = false;
			checkNetwork();
		}
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registration in onCreate; a receiver left registered would keep this
		// activity alive.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		serviceBinder.unbind();
		super.onDestroy();
	}

	/**
	 * Fills the views from the kept texts once the layout is bound.
	 */
	void updateViews() {
		operatorView.setText(operatorText);
		statusView.setText(statusText);
		websiteView.setText(websiteText);
		// lastNumber is static, so a new dial pad shows the number the previous one held.
		setNumber(lastNumber);
	}

	/**
	 * After the layout: asks for the operator code when none is saved, else reports a missing
	 * network unless the user chose to go on without one.
	 */
	static void onMainLayoutSet(ITelMobileDialerGUI gui) {
		if (gui.opCode.length() == 0)
			gui.showDialog(DIALOG_OP_CODE);
		else
			gui.checkNetwork();
	}

	void checkNetwork() {
		// The network dialog appears only when the service is not connected and no network is
		// available.
		if (!DialerService.connected && !RandomUtil.isNetworkAvailable(this))
			handler.post(showDialogTask);
	}

	String getNumber() {
		// The view's text is the number that gets called; setNumber keeps the other copies in step
		// with it.
		return numberView.getText().toString();
	}

	private void setNumber(String number) {
		numberBuilder = new StringBuilder(number);
		numberText = number;
		lastNumber = number;
		numberView.setText(number);
		// This keeps the cursor after the last digit.
		numberView.setSelection(number.length());
	}

	private void appendKey(char key) {
		// Keys always append at the end, whatever the cursor position: "12" plus '3' gives "123".
		setNumber(getNumber() + key);
	}

	/**
	 * The keys, delete and call buttons of layout main call this through android:onClick.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.key_0: appendKey('0'); break;
		case R.id.key_1: appendKey('1'); break;
		case R.id.key_2: appendKey('2'); break;
		case R.id.key_3: appendKey('3'); break;
		case R.id.key_4: appendKey('4'); break;
		case R.id.key_5: appendKey('5'); break;
		case R.id.key_6: appendKey('6'); break;
		case R.id.key_7: appendKey('7'); break;
		case R.id.key_8: appendKey('8'); break;
		case R.id.key_9: appendKey('9'); break;
		case R.id.key_star: appendKey('*'); break;
		case R.id.key_hash: appendKey('#'); break;
		case R.id.delete:
			String number = getNumber();
			// This guard is needed because on an empty number substring(0, -1) would throw.
			if (number.length() != 0)
				setNumber(number.substring(0, number.length() - 1));
			break;
		case R.id.call:
			onCallPressed();
			break;
		}
	}

	/**
	 * A long press on delete clears the number.
	 */
	@Override
	public boolean onLongClick(View view) {
		clearNumber();
		// Returning true consumes the long press, so the delete click does not also fire.
		return true;
	}

	/**
	 * With digits: asks VoIP or call-through when the operator offers call-through to a registered
	 * user, else calls over the route the settings choose. Without digits: offers the numbers
	 * called before; no call is placed.
	 */
	private void onCallPressed() {
		String number = getNumber();
		if (number.length() == 0) {
			pickNumber();
			return;
		}
		StunInfo info = SipProvider.getStunInfo();
		// All three must hold: registration, provisioning present, and the operator's call-through
		// flag.
		if (SipProvider.registered && info != null && info.CALLTHROUGH)
			showDialog(DIALOG_CALL_MODE);
		else
			makeCall(number, 13);
	}

	private void pickNumber() {
		numberList.clear();
		Cursor cursor = CallHistory.getInstance(this).getCallRecords();
		// This keeps at most 10 distinct, non-empty numbers in cursor order and skips repeats.
		while (cursor.moveToNext() && numberList.size() < 10) {
			String number = cursor.getString(cursor.getColumnIndex("number"));
			if (number != null && number.length() != 0 && !numberList.contains(number))
				numberList.add(number);
		}
		cursor.close();
		// If the history holds no numbers, nothing is shown.
		if (numberList.size() != 0) {
			// Without the removal, showDialog would reuse the cached dialog with the old items.
			removeDialog(DIALOG_PICK_NUMBER);
			showDialog(DIALOG_PICK_NUMBER);
		}
	}

	/**
	 * Mode 13 asks the service for a call over the route the settings choose (VoIP when
	 * registered); mode 14 has the service dial through the operator's call-through number.
	 */
	void makeCall(String number, int mode) {
		// A null or empty number places no call in either mode.
		if (number == null || number.length() == 0)
			return;
		if (mode == 13) {
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			intent.putExtra("startcall", number);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} else {
			// bind() runs on the calling thread; only the service message runs on the new thread.
			new Thread(new ServiceMessageTask(serviceBinder.bind(), mode, number)).start();
		}
	}

	/**
	 * Drops the call-mode and number dialogs so the next ones are built afresh.
	 */
	void onDialogCancelled() {
		// removeDialog does nothing for an id that was never shown, so both can always be removed.
		removeDialog(DIALOG_CALL_MODE);
		removeDialog(DIALOG_PICK_NUMBER);
	}

	/**
	 * Has the service connect again with the operator code just saved.
	 */
	void applyOpCode() {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Asks the service for the rate and talk time to the number typed so far.
	 */
	static void showRate(ITelMobileDialerGUI gui, String number) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("get_rate_duration", number);
		LocalBroadcastManager.getInstance(gui).sendBroadcast(intent);
	}

	/**
	 * After the Wi-Fi settings were opened from dialog 12, the network is checked again on return.
	 */
	void onWifiSettingsOpened() {
		wifiSettingsOpened = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Options returns OK after saving an operator code.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// The code is reloaded from preferences, not from the result intent.
			opCode = preferences.getString("op_code", "");
			applyOpCode();
		}
	}

	void resetText() {
		handler.post(resetTask);
	}

	/**
	 * Keeps the balance for the other screens; the root screen's header shows it.
	 */
	void updateBalance(String balance) {
		balanceText = balance;
	}

	void updateNumber(String number) {
		// Null becomes "", so setNumber can take lengths safely.
		setNumber(number == null ? "" : number);
	}

	void updateInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

	void updateOperatorName(String name) {
		operatorText = name;
		handler.post(operatorUpdater);
	}

	void updateOperatorWebsite(String website) {
		websiteText = website;
		handler.post(websiteUpdater);
	}

	void clearNumber() {
		// Unlike resetText, this runs at once and must be called on the main thread, as
		// onLongClick is.
		resetTask.run();
	}

	void updateDisplayStatus(String status) {
		statusText = status;
		handler.post(statusUpdater);
	}

	/**
	 * The dial pad has no registration icon of its own: the root screen's header, which hears the
	 * same broadcast, shows it; the dial pad's task for it does nothing.
	 */
	void updateRegistrationImage(boolean registered) {
		handler.post(emptyTask);
	}

	void enableCallButton(boolean enabled) {
		// The task is shared, so two calls before it runs both apply the later value.
		enableTask.enabled = enabled;
		handler.post(enableTask);
	}

	/**
	 * The reply to a rate query: the rate and the talk time the balance buys, one per line.
	 */
	void updateRateDuration(String rateDuration) {
		// With limit 2, "0.05\n12 min\nx" gives rate "0.05" and duration "12 min\nx"; with no
		// newline the duration is "".
		String[] parts = rateDuration.split("\n", 2);
		handler.post(new RateDisplayRunnable(this, parts[0], parts.length > 1 ? parts[1] : ""));
	}

	void startCall(String number) {
		updateNumber(number);
		makeCall(number, 13);
	}

	/**
	 * Tab children show their dialogs in the parent's window.
	 */
	private Context dialogContext() {
		// Inside the tab host the parent is non-null; opened alone, the dialog uses this activity.
		return getParent() != null ? getParent() : this;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext());
		switch (id) {
		case DIALOG_CALL_MODE:
			builder.setTitle(R.string.call_mode_title);
			builder.setPositiveButton(R.string.call_mode_voip, new DialerVoipCallListener(this));
			builder.setNeutralButton(R.string.call_mode_call_through, new DialerCallThroughListener(this));
			builder.setNegativeButton(R.string.dialer_cancel, new DialerCallModeCancelListener(this));
			builder.setOnCancelListener(new DialerDialogCancelListener(this));
			return builder.create();
		case DIALOG_PICK_NUMBER:
			builder.setTitle(R.string.dialer_pick_number);
			// The items are fixed when the dialog is built; pickNumber removes it first so they
			// stay current.
			builder.setItems(numberList.toArray(new String[numberList.size()]), new DialerNumberPickListener(this));
			builder.setNegativeButton(R.string.dialer_cancel, new DialerPickNumberCancelListener(this));
			builder.setOnCancelListener(new DialerDialogCancelListener(this));
			return builder.create();
		case DIALOG_OP_CODE:
			EditText input = new EditText(dialogContext());
			// This input takes digits only.
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setHint(R.string.operator_code_hint);
			builder.setIcon(R.drawable.icon).setTitle(R.string.operator_code);
			builder.setView(input);
			builder.setPositiveButton(android.R.string.ok, new DialerOpCodeClickListener(this, input));
			builder.setOnCancelListener(new DialerDialogCancelListener(this));
			return builder.create();
		case DIALOG_NETWORK:
			builder.setTitle(R.string.dialer_network_title);
			builder.setMessage(R.string.dialer_network_message);
			builder.setPositiveButton(R.string.dialer_wifi_settings, new WifiSettingsClickListener(this));
			builder.setNeutralButton(R.string.dialer_settings, new OptionsClickListener(this));
			builder.setNegativeButton(R.string.dialer_exit, new FinishClickListener(this));
			builder.setOnCancelListener(new DialerCancelListener(this));
			return builder.create();
		}
		// Unknown ids fall through to the platform, which builds no dialog.
		return super.onCreateDialog(id);
	}
}
