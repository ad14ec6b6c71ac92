package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Passes the sound toggle state to the activity; true means checked.
 */
final class SoundToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
	final CallFrameGUIActivity activity;

	SoundToggleListener(CallFrameGUIActivity callFrameGUIActivity)
	{
		super();
		activity = callFrameGUIActivity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
	{
		// Also called when the state is set in code, not only on a tap.
		activity.toggleSound(flag);
	}
}
