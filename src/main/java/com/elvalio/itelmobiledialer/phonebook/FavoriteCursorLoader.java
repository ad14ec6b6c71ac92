package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;

import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.database.CallHistory;

/**
 * Loads every starred contact with its lookup key, display name and id.
 */
final class FavoriteCursorLoader extends AbstractCursorLoader {

	final FavoriteFragment owner;
	FavoriteCursorLoader(FavoriteFragment owner, Context context){
		super(context);
		this.owner = owner;
	}

	@Override
    public final Cursor loadInBackground() {
		Cursor cursor=null;
		try{
			
			cursor = getContext().getContentResolver().query
			(
					Contacts.CONTENT_URI, new String[]
					{
						Contacts.LOOKUP_KEY,
						Contacts.DISPLAY_NAME,
						BaseColumns._ID
						
					},
					
					Contacts.STARRED + "=?", 
					new String[]{"1"}, 
					CallHistory.SORT_ORDER
			);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		// The query may give null, or fail with an SQLException that leaves the cursor null; in
		// both cases null is returned without watching for changes.
		if(cursor != null){
			// getCount() forces the cursor to fill on the background thread rather than on first
			// use in the UI.
			cursor.getCount();
			registerContentObserver(cursor, Contacts.CONTENT_URI);
		}
						
		return cursor;
	}	
}
