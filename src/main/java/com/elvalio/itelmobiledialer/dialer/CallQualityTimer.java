/*
 * Polls the RTP receiver once a second and maps the count of missing packets to a good, medium or
 * bad label and status icon. It then resets the counter, so each tick measures only the packets
 * lost since the previous tick.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.CountDownTimer;
import android.util.Log;

import com.elvalio.itelmobiledialer.media.RtpReceiverThread;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class CallQualityTimer extends CountDownTimer
{
	final CallFrameGUIActivity activity;

	CallQualityTimer(CallFrameGUIActivity callFrameGUIActivity)
	{
		// Integer.MAX_VALUE milliseconds is about 24.8 days, so during a call the timer in effect
		// never finishes; it ticks every 1000 ms.
		super(Integer.MAX_VALUE, 1000L);
		activity = callFrameGUIActivity;
	}

	@Override
	public final void onFinish()
	{
	}

	@Override
	public final void onTick(long l)
	{
		int quality = RtpReceiverThread.getMissingCount();
		Log.i("tester", "quality is " + quality);
		// Bands are 0 to 9 missing for good, 10 to 19 for medium, and 20 or more for bad; for
		// example, 15 missing packets shows medium.
		if(quality < 10)
		{
			activity.linkQualityView.setText(activity.getString(R.string.quality_good));
			activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
		} else
		if(quality < 20)
		{
			activity.linkQualityView.setText(activity.getString(R.string.quality_medium));
			activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
		} else
		{
			activity.linkQualityView.setText(activity.getString(R.string.quality_bad));
			activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
		}
		// Resetting after the display update makes the next tick count a fresh interval.
		RtpReceiverThread.resetMissingCount();
	}
}
