package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.ScrollPauseListener;
import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * Shows the starred contacts; its loader fills the cursor adapter.
 */
public final class FavoriteFragment extends Fragment implements android.support.v4.app.y{
	private ViewGroup rootView = null;
	Bundle savedState = null;
	
	private Handler handler = null;
	static Context appContext=null;
	private FavoriteCursorAdapter adapter = null;
	private ListView listView = null;
	ScrollPauseListener scrollListener	;
	
	@Override
	public final void a(Bundle state)
	{
		super.a(state);
		savedState = state;
		Log.d("ShowFavoriteFragment", "In method onCreate");
		
		// Starts loader 0, with this fragment handling its callbacks.
		g().a(0, this);
	}

	@Override
	public final android.support.v4.content.f a() {
		return new FavoriteCursorLoader(this, c());	
	}

	@Override
	public final View a(LayoutInflater inflater, Bundle state) {
	
		// The application context is kept in a static field so the adapter and click listener can
		// reach it without holding the fragment.
		appContext = inflater.getContext().getApplicationContext();
		
		rootView = (ViewGroup)inflater.inflate(R.layout.phonebook_show_favorite,null);
	    
		listView =(ListView) rootView.findViewById(R.id.favorite);

		adapter = new FavoriteCursorAdapter(this);
		// The scroll listener holds the adapter, which checks the scroll state while binding rows.
		scrollListener = new ScrollPauseListener(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);
		
	    handler = new Handler();
		
	    return rootView;
	}
		
	
	@Override
	public final void b(Bundle state)
	{
		super.b(state);
	}
	
	@Override
	public final void a(android.support.v4.content.f loader, Object arg1) {
		
		Cursor cursor = (Cursor) arg1;
		// Hands over the newly loaded cursor for the list.
		adapter.c(cursor);
	}

	@Override
	public final void a(android.support.v4.content.f arg0) {
		// The cursor is released when the loader resets, so the list no longer refers to data that
		// has been closed.
		adapter.c(null);
	}
	
	@Override
	public final void h(){
		
	}
	
	@Override
	public final void n()
	{
		super.n();
		Log.d("ShowFavoriteFragment", "In method onResume");
	}
	
	@Override
	public final void o()
	{
		super.o();
		Log.d("ShowFavoriteFragment", "In method onPause");
	}
	
	
}
