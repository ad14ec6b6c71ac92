package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Passes the Bluetooth toggle state to the activity; true means checked.
 */
final class BluetoothToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
	final CallFrameGUIActivity activity;

	BluetoothToggleListener(CallFrameGUIActivity callFrameGUIActivity)
	{
		super();
		activity = callFrameGUIActivity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
	{
		// Android also calls this when setChecked changes the state, so toggleBluetooth can run
		// without a tap.
		activity.toggleBluetooth(flag);
	}
}
