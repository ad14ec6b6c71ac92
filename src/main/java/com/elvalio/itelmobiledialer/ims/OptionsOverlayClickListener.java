package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * A tap on the overlay around the options buttons closes it.
 */
final class OptionsOverlayClickListener implements View.OnClickListener
{
	final SendMessageActivity activity;

	OptionsOverlayClickListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(View v)
	{
		// GONE, so onBackPressed, which checks for VISIBLE, lets the next back press leave the
		// chat.
		activity.optionsOverlay.setVisibility(View.GONE);
	}
}
