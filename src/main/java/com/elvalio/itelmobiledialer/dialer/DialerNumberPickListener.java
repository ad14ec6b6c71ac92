/*
 * Copies the entry picked from a list dialog into the dialer's number field.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DialerNumberPickListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	DialerNumberPickListener(ITelMobileDialerGUI itelmobiledialergui)
	{
		super();
		gui = itelmobiledialergui;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		gui.clearNumber();
		// i is the picked row in numberList. Every non-digit is stripped, so "(012) 34-5" becomes
		// "012345".
		String number = gui.numberList.get(i).replaceAll("\\D", "");
		gui.updateNumber(number);
	}
}
