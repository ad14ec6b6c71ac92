/*
 * Cached views of one more-page cell, plus the page id it opens.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;
import android.widget.TextView;

final class MorePageViewHolder
{
	ImageView icon;
	TextView label;
	int pageId;
}
