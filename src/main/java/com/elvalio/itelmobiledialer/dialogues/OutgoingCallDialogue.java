package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * Offers to place a call dialled in the phone's own dialer through the app. OutgoingCallReceiver
 * has already cancelled the native call, so yes starts the app's call and no places the native
 * call again, with dialerIdle cleared so the receiver lets it pass (as the call-through does) and
 * set again by NativeCallPassReceiver once it has passed.
 */
public class OutgoingCallDialogue extends Activity implements View.OnClickListener {

	private String number;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outgoing_call_dialogue);
		setTitle(R.string.dialogue_outgoing_title);

		number = getIntent().getStringExtra("phonenumber");
		((TextView) findViewById(R.id.outgoing_number)).setText(number);

		findViewById(R.id.outgoing_yes).setOnClickListener(this);
		findViewById(R.id.outgoing_no).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.outgoing_yes:
			Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			i.putExtra("startcall", number);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			finish();
			break;
		case R.id.outgoing_no:
			DialerService.dialerIdle = false;
			IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
			filter.setPriority(-1);
			getApplicationContext().registerReceiver(new NativeCallPassReceiver(), filter);
			Intent call = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
			startActivity(call);
			finish();
			break;
		}
	}
}
