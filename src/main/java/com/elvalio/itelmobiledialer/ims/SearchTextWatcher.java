package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Refilters the history on every text change.
 */
final class SearchTextWatcher implements TextWatcher
{
	final HistoryFragment fragment;

	private SearchTextWatcher(final HistoryFragment historyFragment)
	{
		this.fragment = historyFragment;
	}

	/**
	 * The byte argument is ignored; it only exposes the private constructor to the package.
	 */
	SearchTextWatcher(final HistoryFragment historyFragment, final byte unused)
	{
		this(historyFragment);
	}

	@Override
	public final void afterTextChanged(final Editable editable)
	{
	}

	@Override
	public final void beforeTextChanged(final CharSequence text, final int index1, final int index2, final int index3)
	{
	}

	@Override
	public final void onTextChanged(final CharSequence text, final int index1, final int index2, final int index3)
	{
		// Reads the box itself rather than the passed text; filter skips reloads when nothing
		// changed.
		fragment.filter(fragment.searchText.getText().toString());
	}
}
