/*
 * Saves the code typed into the splash dialog as op_code in preferences, then broadcasts a restart
 * request.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

final class SplashOpCodeClickListener implements DialogInterface.OnClickListener
{
	final SplashScreen screen;

	private final EditText input;

	SplashOpCodeClickListener(SplashScreen splashscreen, EditText edittext)
	{
		super();
		screen = splashscreen;
		input = edittext;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		String opCode = input.getText().toString();
		// commit writes synchronously, so the new code is stored before the restart broadcast is
		// sent.
		screen.preferences.edit().putString("op_code", opCode).commit();
		screen.sendRestartBroadcast();
	}
}
