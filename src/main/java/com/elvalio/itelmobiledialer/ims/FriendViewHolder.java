/*
 * Holds a row's views so binding skips repeated findViewById lookups.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;
import android.widget.TextView;

final class FriendViewHolder
{
	TextView nameText, statusText, badge;
	ImageView stateIcon, photo;
}
