/*
 * Reads every phone number row from the device contacts on a background thread into a store keyed
 * by the digits-only number. The store is then published as the shared contactProvider, and one
 * thread waiting on sessionLock is woken.
 */
package com.elvalio.itelmobiledialer.service;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.util.KeyedListStore;

final class ContactLoadTask extends AsyncTask
{
	final DialerService service;

	ContactLoadTask(DialerService aDialerService)
	{
		service = aDialerService;
	}

	private Void loadContacts()
	{
		service.messageStore = CallHistory.getInstance(service);
		CallHistory.initialize();
		// Every phone row is read, so a contact with several numbers adds one entry per number.
		Cursor cursor = service.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		KeyedListStore keyList = new KeyedListStore();
		while (cursor.moveToNext())
		{
			// Non-digit characters are removed so lookups match regardless of formatting: "(012)
			// 345-678" is stored as "012345678".
			keyList.put(cursor.getString(numberColumn).replaceAll("\\D", ""), cursor.getString(nameColumn));
		}
		cursor.close();
		DialerService.contactProvider = keyList;
		try
		{
			// notify must be called while holding the monitor, and it runs only after
			// contactProvider is assigned, so the woken thread finds the finished store.
			synchronized (DialerService.sessionLock)
			{
				DialerService.sessionLock.notify();
			}
		}
		catch (Exception e) {e.printStackTrace();}
		return null;
	}

	protected final Object doInBackground(Object... param) {return loadContacts();}
	protected final void onPreExecute()
	{
		super.onPreExecute();
	}

}
