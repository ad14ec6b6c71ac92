/*
 * Opens the system's insert-contact screen prefilled with SendMessageActivity.recipientNumber,
 * started through the owning OptionsClickListener's activity. Above ECLAIR_MR1 it uses the
 * ContactsContract insert form; on older levels it uses the People URI.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Build;
import android.view.View;

final class AddContactClickListener implements android.view.View.OnClickListener
{
	final OptionsClickListener owner;
        AddContactClickListener(OptionsClickListener owner)
	{
		this.owner = owner;
	}
	public final void onClick(View v)
	{
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				final Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
				addContactIntent.setData(android.provider.ContactsContract.Contacts.CONTENT_URI);
				addContactIntent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, SendMessageActivity.recipientNumber);

				owner.activity.startActivity(addContactIntent);
            } else {
				final Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
				addContactIntent.setData(android.provider.Contacts.People.CONTENT_URI);
				// The People form is given the number under the plain "number" extra key instead
				// of Insert.PHONE.
				addContactIntent.putExtra("number", SendMessageActivity.recipientNumber);

				owner.activity.startActivity(addContactIntent);
            }
	}
}
