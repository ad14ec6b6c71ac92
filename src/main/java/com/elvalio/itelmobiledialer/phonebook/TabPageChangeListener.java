/*
 * Tracks which phone book tab the pager shows: each selection flags ContactsListFragment for
 * reload and moves the indicator to the contacts or favourites tab.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class TabPageChangeListener implements ViewPager.OnPageChangeListener {

	final PhoneBookFragmentActivity activity;
	
	TabPageChangeListener(PhoneBookFragmentActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onPageSelected(int position) {
		// Set for every selected page, before the indicators change.
		ContactsListFragment.needsReload = true;
		// Page 0 is contacts and page 1 favourites; any other position changes no indicator.
		switch (position) {
			case 0:
				activity.findViewById(R.id.contacts_indicator).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.favourites_indicator).setVisibility(View.INVISIBLE);
				break;
			case 1:
				activity.findViewById(R.id.contacts_indicator).setVisibility(View.INVISIBLE);
				activity.findViewById(R.id.favourites_indicator).setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	/**
	 * Scroll progress and scroll state changes need no handling here.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

}
