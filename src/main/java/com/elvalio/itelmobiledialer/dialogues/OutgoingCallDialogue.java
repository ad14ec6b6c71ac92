package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * Offers to place a call dialled in the phone's own dialer through the app. OutgoingCallReceiver
 * has already cancelled the native call: yes starts the app's call, no drops it.
 */
public class OutgoingCallDialogue extends Activity implements View.OnClickListener {

	private String number;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outgoing_call_dialogue);
		setTitle(R.string.dialogue_outgoing_title);

		// The "phonenumber" extra is shown and later sent as it is; without it the title is empty
		// and "startcall" carries null.
		number = getIntent().getStringExtra("phonenumber");
		((TextView) findViewById(R.id.outgoing_number)).setText(number);

		findViewById(R.id.outgoing_yes).setOnClickListener(this);
		findViewById(R.id.outgoing_no).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.outgoing_yes:
			// The chat screen sends its commands on this same action; the extra's key, here
			// "startcall", says which command it is.
			Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			i.putExtra("startcall", number);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			finish();
			break;
		case R.id.outgoing_no:
			finish();
			break;
		}
	}
}
