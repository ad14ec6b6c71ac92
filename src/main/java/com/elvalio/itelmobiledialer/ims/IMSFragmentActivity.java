package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * The IM tab: History, Friends and Status pages in a pager, with a header per page that opens it
 * and an indicator under the page shown.
 */
public class IMSFragmentActivity extends FragmentActivity {

	ViewPager pager;

	// Listener for the three tab headers (android:onClick in ims_main)

	public void onClick(View v) {
		// Indices 0, 1 and 2 must match the pager adapter's page order and the checks in
		// showIndicator.
		switch (v.getId()) {
		case R.id.ims_tab_history:
			pager.setCurrentItem(0);
			break;
		case R.id.ims_tab_friends:
			pager.setCurrentItem(1);
			break;
		case R.id.ims_tab_status:
			pager.setCurrentItem(2);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_main);

		pager = (ViewPager) findViewById(R.id.ims_pager);
		pager.setAdapter(new ImsPagerAdapter(this, getSupportFragmentManager()));
		pager.setOnPageChangeListener(new ImsTabChangeListener(this));
		// On a fresh pager, selecting page 0 fires no page change, so the first indicator is set
		// by hand.
		pager.setCurrentItem(0);
		showIndicator(0);
	}

	/**
	 * Shows the indicator under the header of the given page and hides the others.
	 */
	final void showIndicator(int position) {
		findViewById(R.id.ims_history_indicator).setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.ims_friends_indicator).setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.ims_status_indicator).setVisibility(position == 2 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * This activity must run as a tab inside RootActivity, because getParent() is cast to it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to the hosting RootActivity, as on the phonebook tab.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((RootActivity) getParent()).handleBackPressed();
			// Returning true consumes the key, so the framework does not finish this tab itself.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
