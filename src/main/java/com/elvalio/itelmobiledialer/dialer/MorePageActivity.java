package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.elvalio.itelmobiledialer.service.DialerServiceBinder;
import com.elvalio.itelmobiledialer.signalling.SipConfigManager;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.ArrayList;

/**
 * The More tab: a grid of the screens no other tab opens, and the top-up request.
 */
public class MorePageActivity extends Activity {
	/**
	 * These ids are what MorePageItem carries and openPage switches on. An id with no case in
	 * openPage makes its cell do nothing.
	 */
	static final int PAGE_ABOUT = 1;
	static final int PAGE_RATE = 2;
	static final int PAGE_INVITE = 3;
	static final int PAGE_SMS_HISTORY = 4;
	static final int PAGE_SETTINGS = 5;
	static final int PAGE_TOP_UP = 6;

	/** Side of a grid cell in pixels: a third of the screen width. */
	int itemSize;
	private DialerServiceBinder serviceBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.morepage);
		// One binder for the life of the screen; onDestroy unbinds it.
		serviceBinder = new DialerServiceBinder(getApplicationContext());
		// Integer division drops the remainder, so 1080 or 1081 pixels both give 360-pixel cells,
		// three to a row.
		itemSize = getResources().getDisplayMetrics().widthPixels / 3;

		// Cells appear in the order they are added here.
		ArrayList<MorePageItem> items = new ArrayList<MorePageItem>();
		items.add(new MorePageItem(this, R.string.more_about, R.drawable.more_about, PAGE_ABOUT));
		items.add(new MorePageItem(this, R.string.more_rate, R.drawable.more_rate, PAGE_RATE));
		items.add(new MorePageItem(this, R.string.more_invite, R.drawable.more_invite, PAGE_INVITE));
		items.add(new MorePageItem(this, R.string.more_sms_history, R.drawable.more_sms_history, PAGE_SMS_HISTORY));
		// With IM on, the messages took the settings' tab.
		if (SipConfigManager.getInstance().IM)
			items.add(new MorePageItem(this, R.string.more_settings, R.drawable.more_settings, PAGE_SETTINGS));
		items.add(new MorePageItem(this, R.string.more_top_up, R.drawable.more_top_up, PAGE_TOP_UP));

		((GridView) findViewById(R.id.more_grid)).setAdapter(new MorePageAdapter(this, items));
	}

	@Override
	protected void onDestroy() {
		serviceBinder.unbind();
		super.onDestroy();
	}

	/**
	 * Opens the page of a grid item; top-up asks the service and opens nothing.
	 */
	void openPage(int pageId) {
		switch (pageId) {
		case PAGE_ABOUT:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case PAGE_RATE:
			startActivity(new Intent(this, RateActivity.class));
			break;
		case PAGE_INVITE:
			startActivity(new Intent(this, InviteFriendsActivity.class));
			break;
		case PAGE_SMS_HISTORY:
			startActivity(new Intent(this, SMSHistoryFragmentActivity.class));
			break;
		case PAGE_SETTINGS:
			startActivity(new Intent(this, Options.class));
			break;
		case PAGE_TOP_UP:
			// Each tap starts a new thread on a freshly bound binder. getService waits for the
			// connection, so it cannot run on the UI thread.
			new Thread(new TopUpTask(serviceBinder.bind())).start();
			break;
		}
	}
}
