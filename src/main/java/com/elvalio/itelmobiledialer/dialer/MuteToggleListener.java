/*
 * Passes the mute button's new checked state straight to the call activity, where true means
 * checked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class MuteToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
	final CallFrameGUIActivity activity;

	MuteToggleListener(CallFrameGUIActivity callFrameGUIActivity)
	{
		super();
		activity = callFrameGUIActivity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
	{
		activity.toggleMute(flag);
	}
}
