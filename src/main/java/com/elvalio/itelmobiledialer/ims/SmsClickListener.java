/*
 * On click, passes the "startsms" command and SendMessageActivity.recipientNumber to the owner's
 * activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class SmsClickListener implements android.view.View.OnClickListener
{
	final OptionsClickListener owner;
	SmsClickListener(OptionsClickListener owner)
	{
		this.owner = owner;
	}
	public final void onClick(View v)
	{
		owner.activity.sendDialerCommand("startsms", SendMessageActivity.recipientNumber);
	}
}
