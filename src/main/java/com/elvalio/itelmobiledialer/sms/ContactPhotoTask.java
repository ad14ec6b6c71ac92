/*
 * Sets a history row's contact image for one number, reading the photo through ContactInfo only
 * the first time a number is seen and from the owning adapter's photo cache after that.
 */
package com.elvalio.itelmobiledialer.sms;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class ContactPhotoTask implements Runnable {
    final SmsHistoryAdapter owningAdapter;
	private final String number;
	private final SmsViewHolder holder;

	ContactPhotoTask(SmsHistoryAdapter historyAdapter, String number, SmsViewHolder smsViewHolder) {
		this.owningAdapter = historyAdapter;
		this.number = number;
		this.holder = smsViewHolder;
	}

	@Override
	public final void run() {
		Bitmap bitmap;
		// A missing photo is cached as null as well, so later rows show the placeholder image
		// without a new lookup.
		if (!this.owningAdapter.photoCache.containsKey(this.number)) {
			bitmap = ContactInfo.getContactPhoto(this.owningAdapter.activity, this.number);
			this.owningAdapter.photoCache.put(this.number, bitmap);
		} else {
			bitmap = (Bitmap) this.owningAdapter.photoCache.get(this.number);
		}
		if (bitmap == null) {
			this.holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		} else {
			this.holder.contactImage.setImageBitmap(bitmap);
		}
	}
}
