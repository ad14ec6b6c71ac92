package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Passes the hold toggle state to the activity; true means checked.
 */
final class HoldToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
	final CallFrameGUIActivity activity;

	HoldToggleListener(CallFrameGUIActivity callFrameGUIActivity)
	{
		super();
		activity = callFrameGUIActivity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
	{
		activity.toggleBluetooth(flag);
	}
}
