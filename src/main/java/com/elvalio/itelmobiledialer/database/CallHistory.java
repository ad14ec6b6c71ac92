package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.elvalio.itelmobiledialer.data.NumberEntry;
import com.elvalio.itelmobiledialer.model.SmsReport;
import com.elvalio.itelmobiledialer.util.ContactInfo;

import java.util.ArrayList;

/**
 * The app's store: instant messages, sent SMS, the presence of the app users among the contacts
 * (the friends), the call log and plain text messages. Each write notifies the URIs the lists
 * watch; no content provider is needed for that.
 */
public final class CallHistory {
	/** Presence rows. */
	public static final Uri CONTENT_URI = Uri.parse("content://com.elvalio.itelmobiledialer.history/presence");
	public static final Uri FRIENDS_URI = Uri.parse("content://com.elvalio.itelmobiledialer.history/friends");
	public static final Uri MESSAGES_URI = Uri.parse("content://com.elvalio.itelmobiledialer.history/messages");
	public static final Uri SMS_URI = Uri.parse("content://com.elvalio.itelmobiledialer.history/sms");
	public static final Uri CALLS_URI = Uri.parse("content://com.elvalio.itelmobiledialer.history/calls");
	/** Sort order of contact lists. */
	public static final String SORT_ORDER = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

	private static CallHistory instance;
	private final Context context;
	private final StoreOpenHelper helper;

	private CallHistory(Context context) {
		this.context = context;
		helper = new StoreOpenHelper(context);
	}

	/**
	 * Built on the application context, so the single instance does not keep a caller's activity
	 * alive.
	 */
	public static synchronized CallHistory getInstance(Context context) {
		if (instance == null) {
			instance = new CallHistory(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Opens the store (creating its tables on first use) once getInstance has made it.
	 */
	public static void initialize() {
		// getInstance must have run first. Until then instance is null.
		instance.helper.getWritableDatabase();
	}

	/**
	 * Closes the database; the next getInstance opens it again.
	 */
	public void close() {
		// Locked on the class like getInstance, so the two never interleave.
		synchronized (CallHistory.class) {
			helper.close();
			instance = null;
		}
	}

	private SQLiteDatabase db() {
		// SQLiteOpenHelper keeps the opened database, so calling this per statement does not
		// reopen it.
		return helper.getWritableDatabase();
	}

	private void notify(Uri uri) {
		// No content provider owns these URIs. notifyChange still reaches cursors that registered
		// them with setNotificationUri.
		context.getContentResolver().notifyChange(uri, null);
	}

	// ---------------------------------------------------------------- instant messages

	public void addMessage(ImMessage message) {
		ContentValues values = new ContentValues();
		values.put("number", message.user);
		values.put("messagecontent", message.content);
		values.put("messagetype", message.direction);
		values.put("date", message.timestamp);
		values.put("deliverystatus", message.deliveryStatus);
		values.put("readstatus", message.readStatus);
		values.put("callid", message.callId);
		// The parts of a received multi-part text come under one call id with the text so far:
		// the row is replaced.
		if (db().update("messages", values, "callid = ?", new String[] {message.callId}) == 0) {
			// With no row for that call id yet, the first part inserts it.
			db().insert("messages", null, values);
		}
		notify(MESSAGES_URI);
		notify(FRIENDS_URI);
	}

	/**
	 * Sets the delivery status (100, 200, 404) of the message with that call id. The type is not
	 * stored.
	 */
	public void updateMessageStatus(String callID, int status, String type) {
		ContentValues values = new ContentValues();
		values.put("deliverystatus", status);
		// Every row with this call id gets the status.
		db().update("messages", values, "callid=?", new String[] {callID});
		notify(MESSAGES_URI);
		notify(FRIENDS_URI);
	}

	/**
	 * Per number, the subquery keeps only the newest row. _id breaks ties on equal dates, so
	 * exactly one row per number remains.
	 */
	private static final String LATEST_PER_NUMBER = "SELECT _id, number, messagecontent, messagetype, date FROM messages m"
			+ " WHERE _id = (SELECT _id FROM messages WHERE number = m.number ORDER BY date DESC, _id DESC LIMIT 1)";

	/**
	 * The newest message of each conversation, newest conversation first.
	 */
	public Cursor getMessageHistory() {
		return db().rawQuery(LATEST_PER_NUMBER + " ORDER BY date DESC", null);
	}

	/**
	 * Like getMessageHistory, for the conversations whose number, friend name or any message
	 * contains text.
	 */
	public Cursor searchMessageHistory(String text) {
		// text is bound as an argument, and any % or _ in it keeps its LIKE meaning.
		String like = "%" + text + "%";
		// SQLite LIKE ignores case for ASCII letters only.
		return db().rawQuery(LATEST_PER_NUMBER + " AND (number LIKE ?"
				+ " OR number IN (SELECT number FROM messages WHERE messagecontent LIKE ?)"
				+ " OR number IN (SELECT number FROM presence WHERE name LIKE ?)) ORDER BY date DESC",
				new String[] {like, like, like});
	}

	/**
	 * The newest limit messages of one conversation, oldest first.
	 */
	public Cursor getMessages(String number, int limit) {
		// The inner query takes the newest limit rows, and the outer one puts them oldest first.
		// Example: limit 20 of 50 messages gives messages 31 to 50.
		return db().rawQuery("SELECT * FROM (SELECT _id, number, messagecontent, date, messagetype, deliverystatus"
				+ " FROM messages WHERE number = ? ORDER BY date DESC, _id DESC LIMIT ?) ORDER BY date ASC, _id ASC",
				new String[] {number, Integer.toString(limit)});
	}

	public int getUnreadCount(String number) {
		return (int) DatabaseUtils.longForQuery(db(),
				"SELECT COUNT(*) FROM messages WHERE number = ? AND messagetype = 1 AND readstatus = 0",
				new String[] {number});
	}

	public void markRead(String number) {
		ContentValues values = new ContentValues();
		values.put("readstatus", 1);
		// readstatus 0 in the condition leaves already-read rows untouched.
		db().update("messages", values, "number = ? AND readstatus = 0", new String[] {number});
		notify(MESSAGES_URI);
		notify(FRIENDS_URI);
	}

	/**
	 * Keeps a plain text message from the service.
	 */
	public void storeMessage(String text) {
		ContentValues values = new ContentValues();
		values.put("content", text);
		values.put("date", System.currentTimeMillis());
		// No URI watches notices, so nothing is notified.
		db().insert("notices", null, values);
	}

	// ---------------------------------------------------------------- SMS

	public void record(SmsReport report) {
		ContentValues values = new ContentValues();
		values.put("number", report.number);
		values.put("content", report.text);
		values.put("type", report.status);
		values.put("date", report.time);
		db().insert("sms", null, values);
		notify(SMS_URI);
	}

	/**
	 * At most limit sent SMS, newest first.
	 */
	public Cursor getSmsHistory(int limit) {
		// _id orders SMS with equal dates, and limit becomes the LIMIT clause.
		return db().query("sms", new String[] {"_id", "number", "content", "type", "date"},
				null, null, null, null, "date DESC, _id DESC", Integer.toString(limit));
	}

	// ---------------------------------------------------------------- presence and friends

	/**
	 * The contact id and display name of the contact with this number, or null.
	 */
	private String[] lookupContact(String number) {
		// Encoded as one path segment, so characters such as # or / in the number survive.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// When several contacts share the number, only the first match is used.
			return cursor.moveToFirst() ? new String[] {cursor.getString(0), cursor.getString(1)} : null;
		} finally {
			cursor.close();
		}
	}

	private ContentValues contactValues(String number) {
		ContentValues values = new ContentValues();
		String[] contact = lookupContact(number);
		// contactid -1 and the number as name mark a number not found among the contacts.
		values.put("contactid", contact == null ? -1 : Long.parseLong(contact[0]));
		values.put("name", contact == null ? number : contact[1]);
		return values;
	}

	private void notifyPresence() {
		notify(FRIENDS_URI);
		notify(CONTENT_URI);
	}

	/**
	 * Stores the presence of an app user (digits-only number): state 1 online, 2 busy, 3 away,
	 * 4 offline.
	 */
	public void updatePresence(String number, int state, String note) {
		ContentValues values = contactValues(number);
		values.put("presencestate", state);
		values.put("presencenote", note);
		SQLiteDatabase db = db();
		// Update first and insert only on no match. number is UNIQUE, so each number has one row,
		// and number is put only for the insert.
		if (db.update("presence", values, "number = ?", new String[] {number}) == 0) {
			values.put("number", number);
			db.insert("presence", null, values);
		}
		notifyPresence();
	}

	/**
	 * The friends: _id (contact id, -1 when not a contact), number, name, presencestate,
	 * presencenote.
	 */
	public Cursor getFriends() {
		// _id is the contact id, so every friend not among the contacts shares _id -1.
		return db().rawQuery("SELECT contactid AS _id, number, name, presencestate, presencenote FROM presence"
				+ " ORDER BY name COLLATE NOCASE, number", null);
	}

	public Cursor getPresenceCursor() {
		return db().rawQuery("SELECT contactid AS _id, number, presencestate, presencenote FROM presence", null);
	}

	/**
	 * The numbers whose presence is kept.
	 */
	public ArrayList getSubscribedNumbers() {
		ArrayList<String> numbers = new ArrayList<String>();
		Cursor cursor = db().rawQuery("SELECT number FROM presence", null);
		try {
			while (cursor.moveToNext()) {
				numbers.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return numbers;
	}

	public boolean isCallFreeNumber(String number) {
		// An exact match on the stored digits. A formatted number must be stripped first, as
		// isCallFreeContact does.
		return DatabaseUtils.longForQuery(db(), "SELECT COUNT(*) FROM presence WHERE number = ?",
				new String[] {number}) > 0;
	}

	public boolean isImContact(String number) {
		// The same check: every number with a presence row counts as an IM contact.
		return isCallFreeNumber(number);
	}

	/**
	 * Whether any number of the contact with this lookup key is an app user.
	 */
	public boolean isCallFreeContact(String lookupKey) {
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, new String[] {Contacts._ID},
				Contacts.LOOKUP_KEY + "=?", new String[] {lookupKey}, null);
		if (cursor == null) {
			return false;
		}
		String id;
		try {
			if (!cursor.moveToFirst()) {
				return false;
			}
			id = cursor.getString(0);
		} finally {
			cursor.close();
		}
		ArrayList<NumberEntry> numbers = ContactInfo.getNumbers(context, id);
		for (int i = 0; i < numbers.size(); i++) {
			// Strips everything but digits to match the stored form. Example: +1 (555) 123-4567
			// becomes 15551234567.
			if (isCallFreeNumber(numbers.get(i).number.replaceAll("\\D", ""))) {
				return true;
			}
		}
		return false;
	}

	public void removeImContact(String number) {
		db().delete("presence", "number = ?", new String[] {number});
		notifyPresence();
	}

	public void forgetNumber(String number) {
		removeImContact(number);
	}

	/**
	 * Looks up the contact id and name of every friend again after the contacts changed.
	 */
	public void reloadContacts() {
		ArrayList numbers = getSubscribedNumbers();
		SQLiteDatabase db = db();
		for (int i = 0; i < numbers.size(); i++) {
			String number = (String) numbers.get(i);
			// Only contactid and name are rewritten. State and note stay as they were.
			db.update("presence", contactValues(number), "number = ?", new String[] {number});
		}
		notifyPresence();
	}

	// ---------------------------------------------------------------- call log

	public void addCallRecord(CallRecord record) {
		ContentValues values = new ContentValues();
		values.put("number", record.number);
		values.put("date", record.startTime);
		values.put("duration", record.duration);
		values.put("type", record.callType);
		db().insert("calls", null, values);
		// CallLogLoader watches this URI and reloads the call log list.
		notify(CALLS_URI);
	}

	/**
	 * The calls, newest first: _id, number, date, duration (seconds), type.
	 */
	public Cursor getCallRecords() {
		// _id breaks ties between calls with the same date, so the order is stable.
		return db().rawQuery("SELECT _id, number, date, duration, type FROM calls ORDER BY date DESC, _id DESC", null);
	}
}

final class StoreOpenHelper extends SQLiteOpenHelper {

	StoreOpenHelper(Context context) {
		// Version 1. A higher version would run onUpgrade, which changes nothing.
		super(context, "callhistory.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// callid is not unique. addMessage and updateMessageStatus change every row carrying it.
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, messagecontent TEXT,"
				+ " messagetype INTEGER, date INTEGER, deliverystatus INTEGER, readstatus INTEGER, callid TEXT)");
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, content TEXT,"
				+ " type INTEGER, date INTEGER)");
		// number is UNIQUE, so a second insert of the same number fails and updatePresence updates
		// first.
		db.execSQL("CREATE TABLE presence (_id INTEGER PRIMARY KEY AUTOINCREMENT, contactid INTEGER,"
				+ " number TEXT UNIQUE, name TEXT, presencestate INTEGER, presencenote TEXT)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
				+ " duration INTEGER, type INTEGER)");
		db.execSQL("CREATE TABLE notices (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
