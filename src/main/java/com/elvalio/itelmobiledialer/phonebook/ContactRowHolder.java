/*
 * Holds one contact row's name, call-free icon and photo views, which bindView reads back from the
 * row's tag.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.widget.ImageView;
import android.widget.TextView;

final class ContactRowHolder {
	TextView nameView;
	ImageView callFreeView, photoView;
}
