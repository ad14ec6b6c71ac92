/*
 * One entry of the more page: label text, icon resource and the page id passed to openPage on tap.
 */
package com.elvalio.itelmobiledialer.dialer;

final class MorePageItem
{
	String label;
	int iconRes;
	int pageId;
	final MorePageActivity activity;

	public MorePageItem(MorePageActivity activity, int labelId, int iconRes, int pageId)
	{
		this.activity = activity;
		this.label = activity.getString(labelId);
		this.iconRes = iconRes;
		this.pageId = pageId;
	}
}
