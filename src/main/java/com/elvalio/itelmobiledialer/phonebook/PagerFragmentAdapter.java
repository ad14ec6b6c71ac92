/*
 * Supplies a ViewPager from a fixed list of fragments: page i is the list's i-th entry and the
 * page count is the list size.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

final class PagerFragmentAdapter extends android.support.v4.app.FragmentPagerAdapter {

	final PhoneBookFragmentActivity activity;
    /**
     * Raw list; getItem casts each element to Fragment, so a non-Fragment element throws
     * ClassCastException.
     */
    private ArrayList fragments;

    public PagerFragmentAdapter(PhoneBookFragmentActivity activity, ArrayList  fragments) {
        // Builds on the fragment manager that activity.getSupportFragmentManager() returns.
        super(activity.getSupportFragmentManager());
		this.activity = activity;
        this.fragments = fragments;
    }

    @Override
    public final Fragment getItem(int i) {
        // FragmentPagerAdapter calls this only when it has no fragment for position i yet; i must
        // be below getCount.
        return (Fragment)fragments.get(i);
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }

}
