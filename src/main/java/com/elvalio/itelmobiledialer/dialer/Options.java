package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * Settings: the call route on Wi-Fi and on mobile data, start at boot and taking over the phone's
 * own dialer, each saved as the id of the checked radio button; the password change; and, when
 * opened for a result, the operator code.
 */
public class Options extends Activity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * The same "MobileDialer" file the root and signup screens read.
	 */
	SharedPreferences preferences;
	private EditText opCodeInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);
		preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		// The default button applies only until the group is first changed and saved.
		initGroup(R.id.wifi_group, "wifion", R.id.wifi_on_voip);
		initGroup(R.id.g_group, "gon", R.id.g_on_voip);
		initGroup(R.id.auto_start_group, "autostart", R.id.auto_start_yes);
		initGroup(R.id.integrate_native_group, "integratewithdialer", R.id.integrate_native_yes);

		findViewById(R.id.change_password).setOnClickListener(new OpenPasswordChangeListener(this));

		opCodeInput = (EditText) findViewById(R.id.op_code_input);
		// The root screen and the dial pad open this screen for a result.
		if (getCallingActivity() != null) {
			opCodeInput.setText(preferences.getString("op_code", ""));
			findViewById(R.id.op_code_layout).setVisibility(View.VISIBLE);
		}
	}

	private void initGroup(int groupId, String key, int defaultId) {
		RadioGroup group = (RadioGroup) findViewById(groupId);
		group.check(preferences.getInt(key, defaultId));
		// The listener is set after check(), so restoring the saved button does not write it back.
		group.setOnCheckedChangeListener(this);
	}

	/**
	 * Saves the checked radio button's id under the group's key.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		String key;
		switch (group.getId()) {
		case R.id.wifi_group:
			key = "wifion";
			break;
		case R.id.g_group:
			key = "gon";
			break;
		case R.id.auto_start_group:
			key = "autostart";
			break;
		// Any group not named above is saved as integratewithdialer. A new group needs its own
		// case.
		default:
			key = "integratewithdialer";
			break;
		}
		// commit() writes to disk before returning, on the UI thread.
		preferences.edit().putInt(key, checkedId).commit();
	}

	/**
	 * The operator code's save button (android:onClick): saves it and returns OK.
	 */
	public void onClick(View view) {
		// The code is saved as typed; an empty field saves an empty code.
		preferences.edit().putString("op_code", opCodeInput.getText().toString()).commit();
		setResult(RESULT_OK);
		finish();
	}
}
