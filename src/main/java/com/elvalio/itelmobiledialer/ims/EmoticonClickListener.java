package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped emoticon goes into the message input as its code.
 */
final class EmoticonClickListener implements AdapterView.OnItemClickListener
{
	final SendMessageActivity activity;

	EmoticonClickListener(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The grid position is the index into EmoticonParser.CODES, in the order EmoticonAdapter
		// shows the icons.
		activity.insertEmoticon(position);
	}
}
