package com.elvalio.itelmobiledialer.ims;

import android.support.v4.view.ViewPager;

/**
 * Moves the tab indicator to the page the pager settles on, whether swiped or picked.
 */
final class ImsTabChangeListener implements ViewPager.OnPageChangeListener {

	final IMSFragmentActivity activity;

	ImsTabChangeListener(IMSFragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageSelected(int position) {
		activity.showIndicator(position);
	}

	/**
	 * Only the settled page matters here; scroll progress and drag state leave the indicator as it
	 * is.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}
}
