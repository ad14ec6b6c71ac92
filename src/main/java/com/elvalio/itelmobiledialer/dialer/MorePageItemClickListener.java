/*
 * Opens the page of a tapped more-page icon, taking the page id from the holder stored on the
 * icon's parent view rather than from a fixed position.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.LinearLayout;

final class MorePageItemClickListener implements View.OnClickListener
{
	final MorePageAdapter adapter;

	MorePageItemClickListener(MorePageAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public final void onClick(View view)
	{
		final MorePageViewHolder holder = (MorePageViewHolder) ((LinearLayout) view.getParent()).getTag();
		adapter.activity.openPage(holder.pageId);
	}
}
