package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's system call log (Android's call-log provider, authority {@code call_log}),
 * which Robolectric does not carry. It keeps its own in-memory SQLite table and answers
 * {@code content://call_log/calls}: query (columns _id, number, date, duration, type; selection,
 * arguments and sort order applied as SQL) and insert, which notifies CallLog.Calls.CONTENT_URI the way
 * the phone does when its dialer logs a call.
 * <p>
 * Installed by {@link ContactsStandIn#register()}; {@link #addCall} logs a call as the system dialer
 * would after a call it placed.
 */
public final class ContactsStandInCallLog extends ContentProvider {

    private static final int CALLS = 1;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER)");
        return true;
    }

    private static void check(Uri uri) {
        // Only calls matches; the system call log also serves calls/<id>.
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        Cursor cursor = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CallLog.Calls.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = db.insertOrThrow("calls", null, values);
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The system call log supports update and delete; this stub throws for both.
        throw new UnsupportedOperationException("Update not served for " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not served for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // The system call log returns a MIME type here; this stub gives null.
        return null;
    }

    /** Installs a fresh, empty call log in the running Robolectric application. */
    static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = CallLog.AUTHORITY;
        Robolectric.buildContentProvider(ContactsStandInCallLog.class).create(info);
    }

    /**
     * Logs an outgoing call to number that started at date (ms) and lasted duration seconds.
     */
    public static void addCall(String number, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }
}
