/*
 * Turns touches on the side index into list jumps. It stores each event's coordinates in
 * ContactsListFragment's static touch fields, then calls scrollToSection for every event. Down and
 * move show the pressed background, while up hides the label and restores the normal background.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.mobiledialer.our_call.our_call.R;

final class SideIndexTouchListener implements View.OnTouchListener {
	final ContactsListFragment fragment;

	SideIndexTouchListener(final ContactsListFragment contacts) {
		this.fragment = contacts;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		// Stored before scrollToSection runs, because it reads touchY.
		ContactsListFragment.touchX = event.getX();
		ContactsListFragment.touchY = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			fragment.sideIndex
			.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
		}
		fragment.scrollToSection();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			fragment.scrollText.setVisibility(View.INVISIBLE);
			fragment.sideIndex
			.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
		}
		// The same event then feeds the side-index gesture detector, whose result this listener
		// returns.
		return fragment.sideIndexGestures.onTouchEvent(event);
	}
}
