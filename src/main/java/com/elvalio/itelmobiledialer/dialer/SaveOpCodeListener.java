/*
 * Saves the operator code typed in the dialog and resumes RootActivity startup.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

final class SaveOpCodeListener implements DialogInterface.OnClickListener
{
	final RootActivity activity;

	private final EditText et;

	SaveOpCodeListener(RootActivity activity, EditText input)
	{
		this.activity = activity;
		et = input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton)
	{
		String value = et.getText().toString();
		// commit writes synchronously, so the code is stored before continueStartup runs; input is
		// saved exactly as typed.
		activity.preferences.edit().putString("op_code", value).commit();
		activity.continueStartup();
	}
}
