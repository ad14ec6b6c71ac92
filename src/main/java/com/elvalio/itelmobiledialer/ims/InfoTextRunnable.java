/*
 * When run, puts the stored text into the activity's info TextView. As a Runnable it can be handed
 * to a thread or handler.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class InfoTextRunnable implements Runnable
{
	final SendMessageActivity activity;
	private final CharSequence text;
	InfoTextRunnable(SendMessageActivity activity, CharSequence text)
	{
		this.activity = activity;
		this.text = text;
	}
	public final void run()
	{
		((TextView) activity.findViewById(R.id.info)).setText(text);
	}
}
