/*
 * Holds one history row's views, set in newView and stored as the row's tag, plus whether its date
 * header is shown.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SmsViewHolder {

	TextView headerView, nameView, numberView, timeView, previewView;
	ImageView contactImage, typeIcon;
	LinearLayout headerLayout;
	boolean showHeader;
}
