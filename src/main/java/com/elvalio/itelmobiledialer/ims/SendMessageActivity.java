package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallHistory;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.itelmobiledialer.util.ContactInfo;
import com.elvalio.itelmobiledialer.util.EmoticonParser;
import com.elvalio.mobiledialer.our_call.our_call.R;

/**
 * The chat with one number: its messages, newest at the bottom, loaded a page at a time as the
 * oldest row comes into view; the input with its emoticon pad; the options overlay.
 */
public class SendMessageActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Rows per page: page 3 asks for 3 * 20 = 60 rows.
	 */
	static final int PAGE_SIZE = 20;

	/**
	 * The number of the chat in front (the options buttons act on it).
	 */
	public static String recipientNumber;
	/**
	 * Set by the service when a message arrives; the open chat then scrolls to it.
	 */
	public static boolean messageReceived = false;
	/**
	 * A chat is in front, with activeNumber; a message from that number counts as read.
	 */
	public static boolean isActive = false;
	public static String activeNumber;

	String number;
	ImageView presenceImage;
	View optionsOverlay;
	boolean emoPadShown = false;
	View emoPadView;
	boolean allMessagesLoaded = false;
	/**
	 * Pages asked for so far; a load asks for pageCount * PAGE_SIZE rows.
	 */
	int pageCount = 1;
	/**
	 * -1 means no bigger page is pending; otherwise it holds the row count from before that page
	 * was asked for.
	 */
	private int previousCount = -1;

	private EditText messageInput;
	private ListView messageList;
	private MessageCursorAdapter adapter;
	private Handler handler;

	private BroadcastReceiver presenceReceiver = new PresenceReceiver(this);
	private BroadcastReceiver statusReceiver = new MessageStatusReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_send_message);
		// Created before updateBalance and updateRegistrationImage, which post through it; posting
		// lets any thread call them.
		handler = new Handler();

		// The "number" extra is required, since showStoredPresence calls replaceAll on it.
		number = getIntent().getStringExtra("number");
		recipientNumber = number;

		// The name is null when the number is no contact; the options offer add-contact then.
		String contactName = ContactInfo.getContactName(this, number);
		((TextView) findViewById(R.id.chat_title)).setText(contactName == null ? number : contactName);

		presenceImage = (ImageView) findViewById(R.id.presence_image);
		showStoredPresence();

		optionsOverlay = findViewById(R.id.options_overlay);
		optionsOverlay.setOnClickListener(new OptionsOverlayClickListener(this));
		findViewById(R.id.options_button).setOnClickListener(new OptionsClickListener(this, contactName));

		messageInput = (EditText) findViewById(R.id.message_input);
		messageInput.setOnEditorActionListener(new EmoPadEditorActionListener(this));
		findViewById(R.id.send_button).setOnClickListener(new SendMessageClickListener(this));

		emoPadView = findViewById(R.id.emo_pad);
		GridView emoPad = (GridView) emoPadView;
		emoPad.setAdapter(new EmoticonAdapter(this));
		emoPad.setOnItemClickListener(new EmoticonClickListener(this));
		ImageButton emoButton = (ImageButton) findViewById(R.id.emo_button);
		// The toggle shows the first emoticon, so ICONS must not be empty.
		emoButton.setImageResource(EmoticonParser.ICONS[0]);
		emoButton.setOnClickListener(new EmoPadToggleListener(this));

		messageList = (ListView) findViewById(R.id.message_list);
		adapter = new MessageCursorAdapter(this);
		messageList.setAdapter(adapter);

		// refreshMessages looks up loader id 0; the first load asks for one page, since pageCount
		// starts at 1.
		getSupportLoaderManager().initLoader(0, null, this);

		// SipProvider.onNotify sends "status_changed" on this action for the peer of the chat in
		// front.
		LocalBroadcastManager.getInstance(this).registerReceiver(presenceReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));

		// These show the values already held; later changes come through the same two methods.
		updateBalance(ITelMobileDialerGUI.balanceText);
		updateRegistrationImage(SipProvider.registered);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		recipientNumber = number;
		// With activeNumber and isActive set, incoming messages from this number count as read and
		// presence changes reach this screen.
		activeNumber = number;
		isActive = true;
		ActivityHelper.onActivityResumed();
		// Messages that arrived while the chat was hidden are marked read on every return.
		CallHistory.getInstance(this).markRead(number);
	}

	@Override
	protected void onPause()
	{
		// activeNumber keeps its value; isActive alone says whether this chat is in front.
		isActive = false;
		super.onPause();
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		ActivityHelper.onActivityLeave();
	}

	@Override
	protected void onDestroy()
	{
		// Receivers live from onCreate to here, not only while resumed, so a hidden chat still
		// gets presence and status updates.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// An open options overlay takes the first back press.
		if (optionsOverlay.getVisibility() == View.VISIBLE) {
			optionsOverlay.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The limit grows with pageCount, so each new loader reloads every page from the newest,
		// not just the next one.
		return new MessageLoader(this, pageCount * PAGE_SIZE);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// With limit 40 and 33 rows back, the store holds no older rows; a null cursor counts as 0
		// rows, so paging stops as well.
		int count = cursor == null ? 0 : cursor.getCount();
		// Set before the rows are bound, so a short last page asks for no further one.
		allMessagesLoaded = count < ((MessageLoader) loader).limit;
		adapter.swapCursor(cursor);

		// previousCount is only set by prepareNextPage: with 20 rows before and 40 after,
		// selecting row 20 keeps the former top row on top.
		if (previousCount >= 0) {
			// Older rows came in above: the row that was on top stays in view.
			messageList.setSelection(count - previousCount);
			previousCount = -1;
		} else if (messageReceived) {
			// Reset first, so only the load after an arrival jumps to the newest row, count - 1.
			messageReceived = false;
			messageList.setSelection(count - 1);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// The adapter lets go of the cursor before the loader closes it.
		adapter.swapCursor(null);
	}

	/**
	 * Called with pageCount already raised, before the loader restarts for the bigger page.
	 */
	final void prepareNextPage()
	{
		// Counted before the restart, so onLoadFinished can tell how many older rows came in
		// above.
		previousCount = adapter.getCount();
	}

	/**
	 * A delivery status changed in the store: the rows are read again.
	 */
	final void refreshMessages()
	{
		Loader<Cursor> loader = getSupportLoaderManager().getLoader(0);
		if (loader != null) {
			// Reloads with the current limit; before the loader exists there is nothing to
			// refresh.
			loader.onContentChanged();
		}
	}

	final void sendMessage()
	{
		String text = messageInput.getText().toString();
		// Input that is empty or only whitespace sends nothing and stays as typed.
		if (text.trim().length() == 0) {
			return;
		}
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// The extra is {number, text}; whoever reads this action must take the two in that order.
		i.putExtra("outgoingmessage", new String[] { number, text });
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		messageInput.setText("");
	}

	final void sendDialerCommand(String key, String number)
	{
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra(key, number);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Puts the emoticon's code into the input at the cursor.
	 */
	final void insertEmoticon(int index)
	{
		// getSelectionStart is -1 when the field has no cursor; the code then goes in at the
		// front.
		int start = Math.max(messageInput.getSelectionStart(), 0);
		messageInput.getText().insert(start, EmoticonParser.CODES[index]);
	}

	/**
	 * The options buttons slide up from below.
	 */
	final Animation getOptionsAnimation()
	{
		// The view moves from one full height of itself below (Y 1.0) to its place in 200 ms.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(200);
		return animation;
	}

	public final void updateBalance(String balance)
	{
		handler.post(new InfoTextRunnable(this, balance));
	}

	public final void updateRegistrationImage(boolean registered)
	{
		// Posted like updateBalance, so any thread may report the registration state.
		handler.post(new RegistrationStatusRunnable(this, registered ? R.drawable.active : R.drawable.inactive));
	}

	/**
	 * Shows the presence the store holds for this number (offline when it has none).
	 */
	private void showStoredPresence()
	{
		// 4 means offline, as in SipProvider.onNotify's states; it stays so for a number not among
		// the friends.
		int state = 4;
		// Only digits are compared: "+44 20-7" is looked up as "44207".
		String digits = number.replaceAll("\\D", "");
		Cursor cursor = CallHistory.getInstance(this).getFriends();
		while (cursor.moveToNext()) {
			if (digits.equals(cursor.getString(cursor.getColumnIndex("number")))) {
				state = cursor.getInt(cursor.getColumnIndex("presencestate"));
				break;
			}
		}
		// Closed here because it is read once and never handed to an adapter.
		cursor.close();

		if (state == 1) {
			presenceImage.setImageResource(android.R.drawable.presence_online);
		} else if (state == 2) {
			presenceImage.setImageResource(android.R.drawable.presence_busy);
		} else if (state == 3) {
			presenceImage.setImageResource(android.R.drawable.presence_away);
		} else {
			presenceImage.setImageResource(android.R.drawable.presence_offline);
		}
	}
}
