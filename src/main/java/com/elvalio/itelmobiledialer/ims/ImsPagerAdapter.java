/*
 * Supplies the three pages of the messaging screen: position 0 is history, 1 is friends and 2 is
 * presence status.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.support.v4.app.Fragment;

public final class ImsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
	private Context context;

	public ImsPagerAdapter(final Context context, final android.support.v4.app.FragmentManager fm)
	{
		super(fm);
		this.context = context;
	}

	@Override
	public final int getCount()
	{
		// Must match the cases in getItem; a position outside 0 to 2 gets the plain empty
		// Fragment.
		return 3;
	}

	@Override
	public final Fragment getItem(final int position)
	{
		Fragment fragment = new Fragment();
		switch (position)
		{
		case 0:
			fragment = HistoryFragment.newInstance();
			break;
		case 1:
			fragment = FriendsFragment.newInstance();
			break;
		case 2:
			fragment = PresenceStatusFragment.newInstance();
			break;
		default:
			break;
		}

		return fragment;
	}
}
