/*
 * A click handler that broadcasts the "startims" dialer command for the chat resumed last,
 * reaching the chat screen through the options listener that owns it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ImsButtonClickListener implements android.view.View.OnClickListener
{
	final OptionsClickListener owner;
	ImsButtonClickListener(OptionsClickListener owner)
	{
		this.owner = owner;
	}
	public final void onClick(View v)
	{
		// Sends the IM command for the static recipientNumber.
		owner.activity.sendDialerCommand("startims", SendMessageActivity.recipientNumber);
	}
}
