package com.elvalio.itelmobiledialer.sms;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.util.ContactInfo;

/**
 * Adds the number picked in the number-choice dialog as a recipient chip. The dialog's items are
 * phoneList after its first entry, the name, so which is one less than the index in phoneList.
 */
final class NumberChoiceListener implements DialogInterface.OnClickListener
{
  final NewSMSActivity activity;

  NumberChoiceListener(NewSMSActivity newSmsActivity)
  {
    this.activity = newSmsActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Assumes phoneList holds Strings from index 1 on.
    String number = (String) activity.phoneList.get(which + 1);
    String name = ContactInfo.getContactName(activity.getApplicationContext(), number);
    // The name is looked up with the number as listed, but the chip keeps digits only, so "+1
    // (555) 010" becomes "1555010".
    activity.addNumberView(new ContactNumber(name == null ? "" : name, number.replaceAll("\\D", "")));
  }
}
