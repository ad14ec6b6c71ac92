/*
 * Applies call broadcasts to the call screen. A display_duration extra updates the timer text and
 * ends handling, so it takes priority over every other extra. A display_status extra updates the
 * status text and switches the screen on connected or call end. Only when neither is present do
 * call_finish or stop_dialogue reset the view.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.media.RtpReceiverThread;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class CallStatusReceiver extends BroadcastReceiver
{
	final CallFrameGUIActivity activity;

	CallStatusReceiver(CallFrameGUIActivity callFrameGUIActivity)
	{
		super();
		activity = callFrameGUIActivity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String duration = intent.getStringExtra("display_duration");
		String status;
		if(duration != null)
		{
			activity.timerView.setText(duration);
			return;
		} else
		if((status = intent.getStringExtra("display_status")) != null)
		{
			activity.statusView.setText(status);
			// Status is compared case-insensitively with localized strings, so the sender must use
			// the same resource text for a match.
			if(status.equalsIgnoreCase(activity.getString(R.string.connected)))
				activity.showEndCallButtons();
			else
			if(status.equalsIgnoreCase(activity.getString(R.string.call_end)))
				activity.resetCallView();
			// On connected, playback is reset before the call timer starts and the quality bar
			// appears.
			if(status.equalsIgnoreCase(activity.getString(R.string.connected)))
			{
				com.elvalio.itelmobiledialer.signalling.SipProvider.getRtpSession().resetPlayback();
				activity.callTimer.start();
				activity.qualityBar.setVisibility(View.VISIBLE);
				return;
			}
		} else
		{
			// Both extras are checked independently, and either one resets the view.
			if(intent.getStringExtra("call_finish") != null)
				activity.resetCallView();
			if(intent.getStringExtra("stop_dialogue") != null)
				activity.resetCallView();
		}
	}
}
