/*
 * Carries one number row's views plus the entry's number and row type, which the click listener
 * reads back from the tag.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.widget.ImageView;
import android.widget.TextView;

final class NumberRowHolder {
	String number;
	int rowType;
	TextView numberView, typeView;
	ImageView callFreeView;
}
