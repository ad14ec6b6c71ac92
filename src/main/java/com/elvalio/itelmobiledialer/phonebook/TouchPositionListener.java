/*
 * Records each touch's coordinates in ContactsListFragment's static touchX and touchY, which
 * DragGestureListener then shifts during scrolls.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

final class TouchPositionListener implements View.OnTouchListener {

	final ContactsAdapter listOwner;
	
	TouchPositionListener(ContactsAdapter listOwner){
		this.listOwner = listOwner;
	}
	
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		ContactsListFragment.touchX = event.getX();
		ContactsListFragment.touchY = event.getY();
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}

}
