/*
 * Saves the code typed into the dialog as op_code, both in the dialer's field and in its
 * preferences, and then applies it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

final class DialerOpCodeClickListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	private final EditText input;

	DialerOpCodeClickListener(ITelMobileDialerGUI itelmobiledialergui, EditText edittext)
	{
		super();
		gui = itelmobiledialergui;
		input = edittext;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		gui.opCode = input.getText().toString();
		// commit writes synchronously, so the saved value is in place before applyOpCode runs.
		gui.preferences.edit().putString("op_code", gui.opCode).commit();
		gui.applyOpCode();
	}
}
