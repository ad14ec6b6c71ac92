/*
 * Passes the speaker button's new checked state straight to the call activity, where true means
 * checked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class SpeakerToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
	final CallFrameGUIActivity activity;

	SpeakerToggleListener(CallFrameGUIActivity callFrameGUIActivity)
	{
		super();
		activity = callFrameGUIActivity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
	{
		activity.toggleSpeaker(flag);
	}
}
