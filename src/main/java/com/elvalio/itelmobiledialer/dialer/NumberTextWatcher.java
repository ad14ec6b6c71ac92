/*
 * Watches the dialed number. When the number becomes empty, the rate and duration labels are
 * cleared; otherwise the GUI is asked to show the rate for the current number. Only
 * afterTextChanged does anything.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.text.Editable;
import android.text.TextWatcher;

final class NumberTextWatcher implements TextWatcher {
	final LayoutInitTask task;

	NumberTextWatcher(LayoutInitTask task) {
		this.task = task;
	}

	@Override
	public final void afterTextChanged(Editable s) {
		if (task.gui.getNumber().length() == 0) {
			task.gui.rateView.setText("");
			task.gui.durationView.setText("");
		} else ITelMobileDialerGUI.showRate(task.gui, task.gui.getNumber());
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
