/*
 * On click, sends the current message through the owning activity's sendMessage.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class SendMessageClickListener implements android.view.View.OnClickListener
{
	final SendMessageActivity activity;
	SendMessageClickListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}
	public final void onClick(View v)
	{
		activity.sendMessage();
	}
}
