/*
 * Lets the user invite contacts from a ViewPager of contact fragments, with dialogs 101 to 104
 * confirming ticked contacts or asking for one recipient. Ticked contact ids become digit-only
 * numbers for SMS, sent either as a local broadcast for the app's own sending or through the
 * phone's messaging app, or become e-mail addresses handed to an e-mail app. Balance and
 * registration state are seeded from the dial pad's static fields and posted through the handler,
 * and a receiver listens on the dial pad's broadcast action while the activity lives.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.data.NumberEntry;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.ArrayList;

/**
 * Invite friends: the contacts page (ContactsFragment in a ViewPager) ticks contacts, who are
 * invited by SMS or e-mail; with nothing ticked a number or an address is asked for.
 */
public class InviteFriendsActivity extends FragmentActivity {
	/**
	 * Dialogs 101 and 102 confirm the ticked contacts; 103 and 104 ask for a single number or
	 * address.
	 */
	static final int DIALOG_SMS_SELECTED = 101;
	static final int DIALOG_EMAIL_SELECTED = 102;
	static final int DIALOG_SMS_NUMBER = 103;
	static final int DIALOG_EMAIL_ADDRESS = 104;

	/** The contact ids (Long) ticked when an invite button was pressed. */
	ArrayList selectedIds = new ArrayList();
	/**
	 * Created in onCreate on the main thread, so the posted updaters run there whichever thread
	 * calls updateBalance or updateRegistrationImage.
	 */
	private Handler handler;
	private BroadcastReceiver balanceReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends);
		handler = new Handler();

		((ViewPager) findViewById(R.id.invite_pager)).setAdapter(new InviteFragmentAdapter(this, getSupportFragmentManager()));

		// Unregistered in onDestroy; without that the broadcast manager would keep a reference to
		// the finished activity.
		balanceReceiver = new BalanceReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		// Shows the last known values at once, before any broadcast arrives.
		updateBalance(ITelMobileDialerGUI.balanceText);
		updateRegistrationImage(SipProvider.registered);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		super.onDestroy();
	}

	void updateBalance(String balance) {
		handler.post(new InfoTextUpdater(this, balance));
	}

	void updateRegistrationImage(boolean registered) {
		handler.post(new RegistrationStatusUpdater(this, registered ? R.drawable.active : R.drawable.inactive));
	}

	/**
	 * The first number of each contact, digits only.
	 */
	private ArrayList<String> numbersOf(ArrayList ids) {
		ArrayList<String> numbers = new ArrayList<String>();
		for (Object id : ids) {
			// Each id is turned into its text form for the contact lookup.
			ArrayList<NumberEntry> entries = ContactInfo.getNumbers(this, String.valueOf(id));
			// Contacts with no number are skipped, so the result can be shorter than ids; only the
			// first entry counts and every non-digit is stripped, e.g. "+1 (555) 010-0199" becomes
			// "15550100199".
			if (entries.size() != 0)
				numbers.add(entries.get(0).number.replaceAll("\\D", ""));
		}
		return numbers;
	}

	/**
	 * Sends the invitation text through the app's SMS to the contacts' numbers.
	 */
	static void sendMessage(InviteFriendsActivity activity, ArrayList ids) {
		ArrayList<String> numbers = activity.numbersOf(ids);
		// With no usable number nothing is sent; otherwise one broadcast carries all numbers in
		// to1 and the invitation in compose, on the action the dial pad uses for its call
		// requests.
		if (numbers.size() != 0) {
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			intent.putExtra("sendsms", "");
			intent.putExtra("to1", numbers.toArray(new String[numbers.size()]));
			intent.putExtra("compose", activity.getString(R.string.sms_content));
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}

	/**
	 * The other choice of dialog 101: the invitation goes to the contacts through the phone's own
	 * messaging app.
	 */
	static void sendByPhoneSms(InviteFriendsActivity activity, ArrayList ids) {
		ArrayList<String> numbers = activity.numbersOf(ids);
		if (numbers.size() != 0) {
			// Numbers are joined with semicolons into one smsto address, e.g. 123 and 456 give
			// smsto:123;456, and sms_body prefills the text.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
			intent.putExtra("sms_body", activity.getString(R.string.sms_content));
			activity.startActivity(intent);
		}
	}

	/**
	 * Opens an e-mail app with the invitation addressed to the contacts' e-mail addresses.
	 */
	void sendEmail(ArrayList ids) {
		ArrayList<String> addresses = new ArrayList<String>();
		for (Object id : ids) {
			// One query per contact for its e-mail rows; unlike SMS, every address of a contact is
			// kept, not just the first.
			Cursor cursor = getContentResolver().query(Email.CONTENT_URI, new String[] {Email.DATA},
					Email.CONTACT_ID + "=?", new String[] {String.valueOf(id)}, null);
			// A null cursor adds nothing for that contact.
			if (cursor != null) {
				while (cursor.moveToNext())
					addresses.add(cursor.getString(0));
				cursor.close();
			}
		}
		// Started even when no address was found, so the e-mail app then opens with an empty
		// recipient list.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_content));
		intent.putExtra(Intent.EXTRA_EMAIL, addresses.toArray(new String[addresses.size()]));
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused until removed, so the counts in 101 and
		// 102 match selectedIds only as of creation; removing them after use lets the next showing
		// count afresh.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		EditText input;
		switch (id) {
		case DIALOG_SMS_SELECTED:
			builder.setTitle(R.string.invite_by_sms_title);
			builder.setMessage(getString(R.string.invite_sms_selected, selectedIds.size()));
			builder.setPositiveButton(R.string.invite_send_in_app, new ConfirmInviteListener(this));
			builder.setNegativeButton(R.string.invite_send_by_phone, new PhoneSmsInviteListener(this));
			builder.setOnCancelListener(new NoopCancelListener(this));
			return builder.create();
		case DIALOG_EMAIL_SELECTED:
			builder.setTitle(R.string.invite_by_email_title);
			builder.setMessage(getString(R.string.invite_email_selected, selectedIds.size()));
			builder.setPositiveButton(R.string.invite_send, new EmailSelectionListener(this));
			builder.setNegativeButton(R.string.dialer_cancel, new DismissDialogClickListener(this));
			builder.setOnCancelListener(new DismissDialogCancelListener(this));
			return builder.create();
		case DIALOG_SMS_NUMBER:
			input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setHint(R.string.invite_number_hint);
			builder.setTitle(R.string.invite_by_sms_title);
			builder.setView(input);
			builder.setPositiveButton(R.string.invite_send, new SmsInviteClickListener(this, input));
			// A null listener makes the button only dismiss the dialog.
			builder.setNegativeButton(R.string.dialer_cancel, null);
			return builder.create();
		case DIALOG_EMAIL_ADDRESS:
			input = new EditText(this);
			// The e-mail variation takes effect only combined with the text class.
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			input.setHint(R.string.invite_email_hint);
			builder.setTitle(R.string.invite_by_email_title);
			builder.setView(input);
			builder.setPositiveButton(R.string.invite_send, new EmailInviteClickListener(this, input));
			builder.setNegativeButton(R.string.dialer_cancel, null);
			return builder.create();
		}
		return super.onCreateDialog(id);
	}
}
