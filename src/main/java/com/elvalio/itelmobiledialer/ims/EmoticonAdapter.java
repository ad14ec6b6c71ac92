/*
 * Supplies the emoticon icons to an adapter view. The count is the length of EmoticonParser.ICONS,
 * the item at a position is the code at the same index of EmoticonParser.CODES, and the id is the
 * position itself.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.util.EmoticonParser;

/**
 * The emoticon pad's cells: one icon per emoticon code, in EmoticonParser's order.
 */
final class EmoticonAdapter extends BaseAdapter
{
	final SendMessageActivity activity;

	EmoticonAdapter(SendMessageActivity activity)
	{
		this.activity = activity;
	}

	public final int getCount()
	{
		return EmoticonParser.ICONS.length;
	}

	public final Object getItem(int position)
	{
		return EmoticonParser.CODES[position];
	}

	public final long getItemId(int position)
	{
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView icon = (ImageView) convertView;
		// A recycled view is reused and only its image changes; a new view is centered without
		// scaling.
		if (icon == null) {
			icon = new ImageView(activity);
			icon.setScaleType(ImageView.ScaleType.CENTER);
		}
		icon.setImageResource(EmoticonParser.ICONS[position]);
		return icon;
	}
}
