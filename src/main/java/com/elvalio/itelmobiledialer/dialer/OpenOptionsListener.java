/*
 * Dialog button handler that opens the Options screen for a result.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenOptionsListener implements DialogInterface.OnClickListener
{
	final RootActivity activity;

	OpenOptionsListener(RootActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Intent intent = new Intent(activity, Options.class);
		// The result returns to RootActivity's result callback tagged with request code 100010.
		activity.startActivityForResult(intent, 100010);
	}
}
