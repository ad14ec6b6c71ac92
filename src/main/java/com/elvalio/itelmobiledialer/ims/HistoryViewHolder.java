/*
 * Keeps a history row's views, including the header layout that bindView hides and the content
 * area it makes clickable.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HistoryViewHolder
{
	TextView header, name, number, time, duration, badge;
	ImageView typeIcon, photo;
	LinearLayout content;
	LinearLayout headerLayout;
}
