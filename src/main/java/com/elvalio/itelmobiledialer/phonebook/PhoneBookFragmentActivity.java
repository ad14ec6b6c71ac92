/*
 * Hosts the phonebook as a two-page ViewPager, with contacts first and favourites second, and an
 * indicator under the active tab. onClick switches the page and indicator for the contacts and
 * favourites tab views and marks the contact list for an index rebuild. Page swipes are handled by
 * TabPageChangeListener, and the back key is handed to the parent RootActivity.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.ArrayList;

public class PhoneBookFragmentActivity extends FragmentActivity {

	private PagerFragmentAdapter pagerAdapter;
	private ViewPager pager;

	// Listener for the contacts / favourites tabs

	public void onClick(View v) {
		Log.v("Tab id", "" + v.getId());
		// Set before switching, so ContactsReloader rebuilds the side index on the next draw.
		ContactsListFragment.needsReload = true;
		switch (v.getId()) {
		case R.id.contacts:
			findViewById(R.id.contacts_indicator)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.favourites_indicator)
					.setVisibility(View.INVISIBLE);
			pager.setCurrentItem(0);
			break;

		case R.id.favourites:
			findViewById(R.id.contacts_indicator)
					.setVisibility(View.INVISIBLE);
			findViewById(R.id.favourites_indicator)
					.setVisibility(View.VISIBLE);
			pager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonebook_main);

		this.pager = (ViewPager) findViewById(R.id.viewPager);

		// Pager related
		ArrayList fragments = new ArrayList<>();
		// List order fixes the page indexes: 0 is contacts and 1 is favourites, matching the
		// setCurrentItem calls in onClick.
		fragments.add(new ContactsListFragment());
		fragments.add(new FavoriteFragment());

		this.pagerAdapter = new PagerFragmentAdapter(this, fragments);

		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);
		findViewById(R.id.contacts_indicator).setVisibility(View.VISIBLE);
		findViewById(R.id.favourites_indicator).setVisibility(View.INVISIBLE);

		pager.setOnPageChangeListener(new TabPageChangeListener(this));
		// End Pager Related
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getParent() is cast to RootActivity, so this activity must be embedded in one; other
		// keys are reported as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((RootActivity) getParent()).handleBackPressed();
			return true;
		} else
			return false;
	}
}
