/*
 * Runnable that installs the main dialer layout, binds its views into the GUI's fields and then
 * refreshes them. The fields must be assigned before updateViews and onMainLayoutSet run. The
 * number watcher reaches the GUI through this task.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class LayoutInitTask implements Runnable {
	final ITelMobileDialerGUI gui;
	

	LayoutInitTask(ITelMobileDialerGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		gui.setContentView(R.layout.main);
		// The GUI itself handles long presses on the delete key.
		gui.findViewById(R.id.delete).setOnLongClickListener(gui);

		Configuration config = gui.getResources().getConfiguration();
		// Hide keypad when a hardware keyboard is present in landscape
		if (config.keyboard != Configuration.KEYBOARD_NOKEYS && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gui.findViewById(R.id.keypad).setVisibility(View.GONE);
		}

		// Assign fields
		gui.callButton = gui.findViewById(R.id.call);
		gui.operatorView = (DynamicTextView) gui.findViewById(R.id.operator);
		gui.statusView = (DynamicTextView) gui.findViewById(R.id.status);
		gui.numberView = (NumberView) gui.findViewById(R.id.number);

		// From here on, every edit to the number clears or refreshes the rate and duration views,
		// so both must be assigned before the first edit.
		gui.numberView.addTextChangedListener(new NumberTextWatcher(this));

		// Assign more fields
		gui.websiteView = (DynamicTextView) gui.findViewById(R.id.website);
		gui.rateView = (TextView) gui.findViewById(R.id.rate);
		gui.durationView = (TextView) gui.findViewById(R.id.duration);

		// Focus goes to the number field so that typed digits land there.
		gui.numberView.requestFocus();

		gui.updateViews();

		ITelMobileDialerGUI.onMainLayoutSet(gui);
	}
}
