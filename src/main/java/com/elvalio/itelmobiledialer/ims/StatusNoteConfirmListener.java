/*
 * Confirms the note dialog by copying the edited text into the fragment's statusText and then
 * calling postStatus. The order matters because postStatus reads the note back from statusText
 * before saving and broadcasting it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;
import android.widget.EditText;

final class StatusNoteConfirmListener implements android.content.DialogInterface.OnClickListener
{
	final PresenceStatusFragment fragment;
	private final EditText statusInput;
	StatusNoteConfirmListener(PresenceStatusFragment fragment,
			EditText statusInput)
	{
		this.fragment = fragment;
		this.statusInput = statusInput;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		fragment.statusText.setText(statusInput.getText().toString());
		fragment.postStatus();
	}
}
