package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Per-row view cache for a checkable list row, holding the row's title, check box, section start
 * and item id.
 */
final class CheckRowHolder
{
	View rowView;
	TextView titleView;
	boolean sectionStart = false;
	long itemId;
	CheckBox checkBox;
}
