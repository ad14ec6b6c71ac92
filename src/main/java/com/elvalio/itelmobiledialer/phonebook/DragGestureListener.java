/*
 * Moves the static touch position kept in ContactsListFragment by each scroll step, so the stored
 * coordinates follow a drag.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class DragGestureListener extends GestureDetector.SimpleOnGestureListener{
	final ContactsListFragment contactsPage;
	
	DragGestureListener(ContactsListFragment contactsPage){
		this.contactsPage = contactsPage;
	}
	
	/**
	 * Returning true claims the down event, so the view keeps receiving the rest of the gesture.
	 */
	@Override
    public final boolean onDown(MotionEvent e) {
       return true;
    }


    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	// distanceX is the old position minus the new one, so subtracting follows the finger:
    	// touchX 100 with a 5 px drag to the right gives distanceX -5 and touchX 105.
    	ContactsListFragment.touchX -= distanceX;
    	ContactsListFragment.touchY -= distanceY;
    	
    	return super.onScroll(e1, e2, distanceX, distanceY);
    }
}
