/*
 * Opens SendMessageActivity for a friend's number and passes only the number extra, whereas the
 * history listener also sends the row _id.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

final class OpenChatListener implements View.OnClickListener
{
	private final String number;
	final FriendsAdapter adapter;
	
	OpenChatListener(final FriendsAdapter adapter, final String number)
	{
		this.adapter = adapter;
		this.number = number;
	}
	
	@Override
	public final void onClick(final View v)
	{
		Intent intent = new Intent(adapter.fragment.getActivity(), SendMessageActivity.class);
		// setFlags replaces any other flags on the intent with this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("number", number);
		adapter.fragment.startActivity(intent);
	}
}
