package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * Shows the emoticon codes of a text as images; CODES[i] is drawn with ICONS[i].
 */
public final class EmoticonParser {
	/**
	 * CODES and ICONS must keep the same length and order.
	 */
	public static final String[] CODES = {":)", ":(", ";)", ":D", ":P", ":O"};
	public static final int[] ICONS = {
		R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_wink,
		R.drawable.emo_grin, R.drawable.emo_tongue, R.drawable.emo_surprised
	};

	private EmoticonParser() {
	}

	/**
	 * The text with each code covered by its image; null gives "".
	 */
	public static CharSequence parse(Context context, String text) {
		if (text == null) {
			return "";
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int i = 0;
		while (i < text.length()) {
			int found = -1;
			// The first matching code in CODES order wins, so a code that begins with another code
			// must be listed before it.
			for (int c = 0; c < CODES.length; c++) {
				if (text.startsWith(CODES[c], i)) {
					found = c;
					break;
				}
			}
			if (found < 0) {
				i++;
			} else {
				// Exclusive edges keep text inserted next to the code out of the image span.
				builder.setSpan(new ImageSpan(context, ICONS[found], ImageSpan.ALIGN_BOTTOM), i,
						i + CODES[found].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Skipping past the match keeps characters from matching twice: ":):)" gets spans
				// at 0-2 and 2-4.
				i += CODES[found].length();
			}
		}
		return builder;
	}
}
