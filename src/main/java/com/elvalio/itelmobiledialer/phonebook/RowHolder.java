package com.elvalio.itelmobiledialer.phonebook;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Caches the views of one contact row along with whether that row shows its letter header.
 */
final class RowHolder {
	boolean showsHeader;
	TextView nameView,headerView;
	ImageView callFreeView, photoView;
	LinearLayout headerLayout, contentLayout;
}
