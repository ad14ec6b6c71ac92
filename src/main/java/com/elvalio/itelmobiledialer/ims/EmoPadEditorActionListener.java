/*
 * On an editor action from the text field, sends the message, hides the emo_pad view and clears
 * emoPadShown, so the next toggle click shows the pad again.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class EmoPadEditorActionListener implements
		android.widget.TextView.OnEditorActionListener
{
	final SendMessageActivity activity;
	EmoPadEditorActionListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		activity.sendMessage();
		activity.findViewById(R.id.emo_pad).setVisibility(View.GONE);
		activity.emoPadShown = false;
		// Returning false leaves the action unconsumed.
		return false;
	}
}
