/*
 * Fills a history row's name and number views for one phone number, asking ContactInfo for the
 * contact name only the first time a number is seen and reading the owning adapter's name cache
 * after that.
 */
package com.elvalio.itelmobiledialer.sms;

import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class ContactNameTask implements Runnable {
    final SmsHistoryAdapter owningAdapter;
	private final String number;
	private final SmsViewHolder holder;
	ContactNameTask(SmsHistoryAdapter historyAdapter, String number, SmsViewHolder smsViewHolder) {
		this.owningAdapter = historyAdapter;
		this.number = number;
		this.holder = smsViewHolder;
	}

	@Override
	public final void run() {
		String name;
		// A null lookup result is cached too, since HashMap keeps null values, so a number with no
		// contact is looked up only once.
		if (!this.owningAdapter.nameCache.containsKey(this.number)) {
			name = ContactInfo.getContactName(owningAdapter.activity, this.number);
			this.owningAdapter.nameCache.put(this.number, name);
		} else {
			name = (String) this.owningAdapter.nameCache.get(this.number);
		}
		if ((name != null) && (!name.equals(""))) {
			this.holder.nameView.setText(name);
			this.holder.numberView.setText(this.number);
		} else {
			this.holder.nameView.setText(this.number);
			this.holder.numberView.setText(R.string.unknown);
		}
	}
}
