/*
 * Holds a label view and an icon view for a section row.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;
import android.widget.TextView;

final class SectionHolder
{
	TextView label;
	ImageView icon;
}
