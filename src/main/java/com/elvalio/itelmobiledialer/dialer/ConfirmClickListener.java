/*
 * Dialog confirm handler that marks the dialer service as connected and then continues
 * RootActivity startup.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.service.DialerService;

final class ConfirmClickListener implements DialogInterface.OnClickListener
{
	final RootActivity activity;

	ConfirmClickListener(RootActivity rootActivity)
	{
		activity = rootActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The flag is set first, so continueStartup already sees the static flag as true.
		DialerService.connected = true;
		activity.continueStartup();
	}
}
