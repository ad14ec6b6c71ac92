package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * Asks about an incoming call while the app is in the background. Accept opens the call screen,
 * which answers the call itself (fromDialogue); decline rejects it. The dialogue closes when the
 * caller gives up first.
 */
public class IncomingCallDialogue extends Activity implements View.OnClickListener {

	private String number;
	/**
	 * Made with the activity, so onDestroy unregisters the same object.
	 */
	private BroadcastReceiver callEndReceiver = new DialogueCloseReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming_call_dialogue);
		setTitle(R.string.incoming_call);
		// Shown over the lock screen and waking the display, as the call screen is.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		number = getIntent().getStringExtra("phonenumber");
		// With no contact name the number is shown.
		String name = ContactInfo.getContactName(this, number);
		((TextView) findViewById(R.id.incoming_caller)).setText(name == null ? number : name);

		findViewById(R.id.incoming_accept).setOnClickListener(this);
		findViewById(R.id.incoming_decline).setOnClickListener(this);

		// Unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(callEndReceiver,
				new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callEndReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.incoming_accept:
			Intent intent = new Intent(this, CallFrameGUIActivity.class);
			intent.putExtra("from_dialer", "incoming");
			intent.putExtra("number", number);
			intent.putExtra("fromDialogue", true);
			// setFlags replaces any earlier flags, so it must come before addFlags.
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Closed once the call screen starts, so it is not left behind it.
			finish();
			break;
		case R.id.incoming_decline:
			Intent reject = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			reject.putExtra("rejectcall", "");
			// The rejection goes to the service. The dialogue closes at once rather than waiting
			// for call_finish.
			LocalBroadcastManager.getInstance(this).sendBroadcast(reject);
			finish();
			break;
		}
	}
}
