/*
 * Toggles a contact's starred flag in the contacts provider. It checks the current state through
 * ContactInfo and builds one update that sets STARRED to the opposite value on the contact with
 * that id. It applies the update as a batch and then asks the activity to refresh its favourite
 * button.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentProviderOperation;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactInfo;

import java.util.ArrayList;

final class FavouriteClickListener implements View.OnClickListener {

	final ShowDetailsActivity activity;
	
	FavouriteClickListener(ShowDetailsActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The same id string serves the favourite check and the selection argument; _ID matches at
		// most one contact.
		if (ContactInfo.isFavourite(activity, String.valueOf(activity.contactId))) { 
			ops.add(ContentProviderOperation
			    .newUpdate(Contacts.CONTENT_URI)
			    .withSelection(BaseColumns._ID + "=?", new String[]{String.valueOf(activity.contactId)})
			    .withValue(Contacts.STARRED, "0")
			    .build());
			
			Log.d("Favourite", "Removing");
		}
		else{
			ops.add(ContentProviderOperation
			    .newUpdate(Contacts.CONTENT_URI)
			    .withSelection(BaseColumns._ID + "=?", new String[]{String.valueOf(activity.contactId)})
			    .withValue(Contacts.STARRED, "1")
			    .build());
			
			Log.d("Favourite", "Adding");
		}
		
		// Any exception from the batch is printed and not rethrown.
		try {
		    activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		    Log.d("Status", "Successfull");
		} catch (Exception e) {
		    e.printStackTrace();
		} 
			
		// Reached whether the batch returned or threw.
		activity.updateFavouriteButton();
	}

}
