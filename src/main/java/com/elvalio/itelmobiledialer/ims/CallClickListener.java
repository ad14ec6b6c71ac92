/*
 * On click, passes the "startcall" command and SendMessageActivity.recipientNumber to the owner's
 * activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class CallClickListener implements android.view.View.OnClickListener
{
	final OptionsClickListener owner;
	CallClickListener(OptionsClickListener owner)
	{
		this.owner = owner;
	}
	public final void onClick(View v)
	{
		owner.activity.sendDialerCommand("startcall", SendMessageActivity.recipientNumber);
	}
}
