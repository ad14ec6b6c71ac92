package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns scroll gestures into a running offset kept in ContactsPage's static fields.
 */
final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener{

	final ContactsPage contactsPage;
	
	ScrollGestureListener(ContactsPage contactsPage){
		this.contactsPage = contactsPage;
	}
	
	@Override
    public final boolean onDown(MotionEvent e) {
       // Returning true on down is needed, or the detector never delivers the onScroll calls that
       // follow.
       return true;
    }


    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	// distanceX and distanceY give the old position minus the new one, so subtracting them
    	// moves the offset along with the finger.
    	ContactsPage.scrollX -= distanceX;
    	ContactsPage.scrollY -= distanceY;
    	
    	// The content is refreshed only while both offsets are zero or more.
    	if(ContactsPage.scrollX >= 0 && ContactsPage.scrollY >= 0){
    		contactsPage.refreshContent();
   		}
    	
    	if(e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP){
    		contactsPage.scrollHint.setVisibility(View.INVISIBLE);
    	}
    	
    	return super.onScroll(e1, e2, distanceX, distanceY);
    }

}
