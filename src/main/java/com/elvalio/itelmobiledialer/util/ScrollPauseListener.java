package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Keeps the list's scroll state for its adapter, which skips photo lookups during a fling; when a
 * fling ends the rows are bound again.
 */
public final class ScrollPauseListener implements AbsListView.OnScrollListener {
	private final BaseAdapter adapter;
	/**
	 * Starting idle lets the adapter load photos before any scroll event.
	 */
	private int scrollState = SCROLL_STATE_IDLE;

	public ScrollPauseListener(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	public int getScrollState() {
		return scrollState;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		int previous = scrollState;
		scrollState = state;
		// Rows are rebound only on leaving a fling, so rows bound without photos during the fling
		// get them. Other state changes cause no rebind.
		if (previous == SCROLL_STATE_FLING && state != SCROLL_STATE_FLING) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
