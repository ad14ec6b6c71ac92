/*
 * Keeps a message row's views: the received and sent layouts with text and time, the day header
 * and the delivery icon.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class MessageViewHolder
{
	RelativeLayout heLayout, meLayout;
	LinearLayout timeHeader;
	TextView timeHeaderText, heMessage, heTime, meMessage, meTime;
	ImageView deliveryStatus;
}
