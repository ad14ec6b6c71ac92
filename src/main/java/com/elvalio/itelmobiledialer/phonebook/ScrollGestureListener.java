/*
 * Feeds scroll gestures into ContactsListFragment. Each step moves scrollX and scrollY and asks
 * the fragment to jump to a section while both are non-negative. When either event is an up event,
 * it hides the fragment's scroll text.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns scroll gestures into a running offset kept in ContactsListFragment's static fields.
 */
final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener{

	final ContactsListFragment contactsPage;
	
	ScrollGestureListener(ContactsListFragment contactsPage){
		this.contactsPage = contactsPage;
	}
	
	@Override
    public final boolean onDown(MotionEvent e) {
       return true;
    }


    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	// Subtracting follows the finger: scrollY 10 with distanceY 15 gives -5, which stops
    	// section jumps until the offset returns to 0 or above.
    	ContactsListFragment.scrollX -= distanceX;
    	ContactsListFragment.scrollY -= distanceY;
    	
    	if(ContactsListFragment.scrollX >= 0 && ContactsListFragment.scrollY >= 0){
    		contactsPage.scrollToSection();
   		}
    	
    	// Hides the scroll text when either event carries ACTION_UP.
    	if(e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP){
    		contactsPage.scrollText.setVisibility(View.INVISIBLE);
    	}
    	
    	return super.onScroll(e1, e2, distanceX, distanceY);
    }

}
