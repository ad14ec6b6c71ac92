package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

final class TouchPositionListener implements View.OnTouchListener {

	final ListOwner listOwner;
	
	TouchPositionListener(ListOwner listOwner){
		this.listOwner = listOwner;
	}
	
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// Records where the finger last touched into shared static fields; returning false lets
		// the touch event carry on to the view's own handling.
		ContactsPage.touchX = event.getX();
		ContactsPage.touchY = event.getY();
		return false;
	}

}
