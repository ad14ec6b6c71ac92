/*
 * Shows MorePageActivity's items as square cells with an icon and a label, recycling cell views
 * through a MorePageViewHolder kept in each view's tag. Every list element must be a MorePageItem,
 * since each access casts.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.ArrayList;

final class MorePageAdapter extends BaseAdapter
{
	private ArrayList items;
	final MorePageActivity activity;

	public MorePageAdapter(MorePageActivity activity, ArrayList items)
	{
		this.activity = activity;
		this.items = items;
	}

	private MorePageItem getItemAt(int position)
	{
		return (MorePageItem) items.get(position);
	}

	@Override
	public final int getCount()
	{
		return items.size();
	}

	@Override
	public final Object getItem(int position)
	{
		return getItemAt(position);
	}

	@Override
	public final long getItemId(int position)
	{
		// Positions double as ids, so ids change when items are reordered.
		return position;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent)
	{
		MorePageViewHolder holder;
		if (view == null)
		{
			view = activity.getLayoutInflater().inflate(R.layout.morepage_item_layout, null);

			// Each cell is itemSize square, and the icon gets itemSize minus half of it; for
			// example, 75 gives 75 - 37 = 38 pixels.
			view.setLayoutParams(new AbsListView.LayoutParams(activity.itemSize, activity.itemSize));

			holder = new MorePageViewHolder();

			holder.label = (TextView) view.findViewById(R.id.menu_icon_text);
			holder.icon = (ImageView) view.findViewById(R.id.menu_icon);
			holder.icon.setLayoutParams(new LinearLayout.LayoutParams(activity.itemSize - activity.itemSize / 2,
					activity.itemSize - activity.itemSize / 2));

			// MorePageItemClickListener reads this tag from the icon's parent, so the icon must
			// stay a direct child of this root view.
			view.setTag(holder);
		}
		else
		{
			holder = (MorePageViewHolder) view.getTag();
		}

		holder.icon.setImageResource(getItemAt(position).iconRes);
		holder.label.setText(getItemAt(position).label);
		// The page id is rewritten on every bind, so a recycled cell opens the page of the item it
		// now shows.
		holder.pageId=getItemAt(position).pageId;

		holder.icon.setOnClickListener(new MorePageItemClickListener(this));

		return view;
	}
}
