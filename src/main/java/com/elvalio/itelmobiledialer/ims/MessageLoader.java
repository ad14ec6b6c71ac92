package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.database.CallHistory;

/**
 * Loads the newest limit messages of the chat's number off the UI thread and watches MESSAGES_URI.
 */
final class MessageLoader extends AbstractCursorLoader
{
	final SendMessageActivity activity;
	final int limit;

	MessageLoader(final SendMessageActivity activity, final int limit)
	{
		super(activity);
		this.activity = activity;
		this.limit = limit;
	}

	@Override
	public final Cursor loadInBackground()
	{
		// The limit is fixed when the loader is made, so onContentChanged reloads with the same
		// limit and a bigger page needs a new loader from onCreateLoader.
		Cursor cursor = CallHistory.getInstance(getContext()).getMessages(activity.number, limit);
		// Ensure the cursor window is filled
		cursor.getCount();
		// Registered here so that later writes to MESSAGES_URI reload this chat.
		registerContentObserver(cursor, CallHistory.MESSAGES_URI);
		return cursor;
	}
}
