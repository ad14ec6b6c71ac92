/*
 * Opens ShowDetailsActivity for one favourite row, passing the name and contact id captured when
 * the row was bound.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.view.View;

final class FavoriteRowClickListener implements View.OnClickListener {

	final FavoriteCursorAdapter adapter;
	private final String name;
	private final long contactId;
	
	FavoriteRowClickListener(FavoriteCursorAdapter adapter, String name, long contactId){
		this.adapter = adapter;
		this.name = name;
		this.contactId = contactId;
	}
	
	@Override
	public final void onClick(View v) {
		
		
		// The intent is built on FavoriteFragment's static application context but started through
		// the owning fragment.
		Intent intent = new Intent(FavoriteFragment.appContext, ShowDetailsActivity.class);
		intent.putExtra("name", name);
		// The id goes in as a long under "_id".
		intent.putExtra("_id", contactId);
		adapter.owner.startActivity(intent);
	}

}
