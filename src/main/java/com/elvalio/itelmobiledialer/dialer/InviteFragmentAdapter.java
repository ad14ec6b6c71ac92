/*
 * Pager adapter with one page, which is a new ContactsFragment on each call; the position argument
 * is ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

final class InviteFragmentAdapter extends android.support.v4.app.FragmentPagerAdapter {
    final InviteFriendsActivity activity;
    
    InviteFragmentAdapter(InviteFriendsActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return 1;
    }

    @Override
    public final Fragment getItem(final int position) {
        return new ContactsFragment();
    }
}
