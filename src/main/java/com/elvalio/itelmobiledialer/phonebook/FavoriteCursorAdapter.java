/*
 * Fills list rows from the cursor FavoriteFragment swaps in. newView inflates a row and caches its
 * views in a ContactRowHolder tag, and bindView fills that row's name, call-free icon and photo
 * from the cursor's current position. Photos are loaded once per lookup key and kept in a map for
 * the adapter's life. Before showing a photo, bindView checks the owner's scroll listener. Each
 * bound row gets a click listener that opens that contact's details.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.itelmobiledialer.util.ScrollPauseListener;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.HashMap;

final class FavoriteCursorAdapter extends android.support.v4.widget.CursorAdapter {

	/**
	 * Maps each lookup key to its Bitmap, or to null when no photo was found, so a contact without
	 * a photo is not looked up again; the shown code never removes entries.
	 */
	private HashMap bitmapCache=null;
	final FavoriteFragment owner;
	
	public FavoriteCursorAdapter(FavoriteFragment owner) {
		// Starts with no cursor; the fragment swaps one in when its loader finishes.
		super(owner.getActivity(), null, true);
		this.owner = owner;
		bitmapCache = new HashMap();
	}

	@Override
	public final void bindView(View layout, Context context, Cursor cursor) {
		
		ContactRowHolder holder = (ContactRowHolder)layout.getTag();
		// Columns are found by name, so the cursor must carry DISPLAY_NAME, LOOKUP_KEY and _ID, as
		// the loader's projection does.
		String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
		String lookupKey =  cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
		long id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
		holder.nameView.setText(name);
		
		// The call-free icon appears only when SIP is registered and the call history marks this
		// lookup key as call free. Otherwise the transparent image is set, which also clears an
		// icon left on a recycled row.
		if (SipProvider.registered && (CallHistory.getInstance(FavoriteFragment.appContext).isCallFreeContact(lookupKey))) {
			holder.callFreeView.setImageResource(R.drawable.ic_phonebook_inaani);
		}
		else {
			holder.callFreeView.setImageResource(R.drawable.ic_phonebook_transparent);
		}

			Bitmap picture=null;
			if (!bitmapCache.containsKey(lookupKey))
			{
				// Loaded during binding the first time a key is seen; later binds of the same key
				// read the map.
				picture = ContactInfo.loadPhoto(owner.getActivity(), lookupKey);
				bitmapCache.put(lookupKey,picture);
			} else {
				picture=(Bitmap)bitmapCache.get(lookupKey);
			}
			
			// photos are not shown while the list is flinging
			if( owner.scrollListener.getScrollState()!=ScrollPauseListener.SCROLL_STATE_FLING &&picture!=null)
			{
				holder.photoView.setImageBitmap(picture);  
			}
			else
			{
				// The placeholder also replaces any photo left on a recycled row; rows bound
				// during a fling keep it until they are bound again.
				holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
			}
			
			// A new listener on every bind captures this row's name and id, so a recycled view
			// opens the contact it currently shows.
			layout.setOnClickListener(new FavoriteRowClickListener(this, name, id));
	}

	
	@Override
	public final View newView(Context context, Cursor cursor, android.view.ViewGroup parent) {
		
		Bundle bundle = owner.savedState;
		// Inflated with no parent, using the saved state the owner kept from onCreate.
		View layout = owner.getLayoutInflater(bundle).inflate(R.layout.phonebook_contact_row, null);
		ContactRowHolder holder = new ContactRowHolder();
		holder.nameView = (TextView)layout.findViewById(R.id.tvName);
		holder.callFreeView = (ImageView)layout.findViewById(R.id.callfree);
		holder.photoView = (ImageView)layout.findViewById(R.id.contact_image);
		// Favourite rows show no section header, so the layout's header part is hidden.
		layout.findViewById(R.id.header).setVisibility(View.GONE);
		layout.setTag(holder);
		
		return layout;
	}
}
