package com.elvalio.itelmobiledialer.phonebook;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Caches the views of one contact row along with whether that row is expanded.
 */
final class RowHolder {
	boolean expanded;
	TextView nameView,numberView;
	ImageView callFreeView, photoView;
	LinearLayout headerLayout, contentLayout;
}
