/*
 * Forwards every text change in the history search box to HistoryFragment.filter, which decides
 * whether to reload.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher
{
	final HistoryFragment fragment;

	SearchTextWatcher(final HistoryFragment historyFragment)
	{
		this.fragment = historyFragment;
	}

	@Override
	public final void afterTextChanged(final Editable editable)
	{
	}

	@Override
	public final void beforeTextChanged(final CharSequence text, final int start, final int count, final int after)
	{
	}

	@Override
	public final void onTextChanged(final CharSequence text, final int start, final int before, final int count)
	{
		// Reads the EditText's full current text instead of using the text argument.
		fragment.filter(fragment.searchText.getText().toString());
	}
}
