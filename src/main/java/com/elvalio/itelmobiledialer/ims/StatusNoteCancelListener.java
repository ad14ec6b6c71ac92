/*
 * Handles the note dialog's cancel button by doing nothing, so the dialog closes with statusText
 * and the saved note unchanged.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

final class StatusNoteCancelListener implements DialogInterface.OnClickListener
{
	final PresenceStatusFragment fragment;

	StatusNoteCancelListener(PresenceStatusFragment fragment)
	{
		this.fragment = fragment;
		
	}

	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
