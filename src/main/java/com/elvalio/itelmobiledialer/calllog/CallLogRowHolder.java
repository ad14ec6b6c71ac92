package com.elvalio.itelmobiledialer.calllog;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the child views of one call log row.
 */
final class CallLogRowHolder {
	/**
	 * Filled once in CallLogAdapter.newView and read on every bindView.
	 */
	ImageView typeIcon;
	TextView number, time, type;
}
