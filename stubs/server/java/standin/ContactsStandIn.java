package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts database (Android's contacts provider, authority
 * {@code com.android.contacts}), which Robolectric does not carry. It keeps its own in-memory SQLite
 * tables (one raw contact is one contact) and answers the URIs the app's code uses:
 * <ul>
 * <li>{@code contacts}, {@code contacts/#}, {@code contacts/lookup/*[/#]}, {@code contacts/filter/*}
 * (name or a word of it starts with the text): columns _id, lookup, display_name, starred,
 * has_phone_number, photo_id, photo_uri, photo_thumb_uri; update (the starred flag, also through
 * applyBatch);</li>
 * <li>{@code contacts/#/photo}: the contact's photo rows (none: photos are absent);</li>
 * <li>{@code data}, {@code data/phones}, {@code data/emails}: _id, raw_contact_id, contact_id, mimetype,
 * data1 (number / address / name), data2 (type), data3 (label), data15, and the contact's columns;
 * insert into {@code data};</li>
 * <li>{@code phone_lookup/*}: contacts having a number equal to the given one as the phone compares
 * numbers (PhoneNumberUtils.compare): _id, lookup, display_name, starred, has_phone_number, photo_id,
 * photo_uri, photo_thumb_uri, number, type, label;</li>
 * <li>{@code profile/data}: empty (there is no owner profile);</li>
 * <li>insert into {@code raw_contacts}: a new contact.</li>
 * </ul>
 * Selection, selection arguments and sort order are applied as SQL on these tables; the
 * {@code LOCALIZED}/{@code UNICODE} collations become {@code NOCASE}. Every change notifies the
 * changed Uri and Contacts.CONTENT_URI; every cursor watches Contacts.CONTENT_URI.
 * <p>
 * For the code playing the host: {@link #register()} installs it and the call-log stand-in
 * ({@link ContactsStandInCallLog}); {@link #addContact}, {@link #addNumber}, {@link #addEmail} and
 * {@link #star} put contacts in through the provider, as a contacts app would.
 */
public final class ContactsStandIn extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_LOOKUP = 3;
    private static final int CONTACTS_FILTER = 4;
    private static final int CONTACT_PHOTO = 5;
    private static final int RAW_CONTACTS = 6;
    private static final int DATA = 7;
    private static final int PHONES = 8;
    private static final int EMAILS = 9;
    private static final int PHONE_LOOKUP = 10;
    private static final int PROFILE_DATA = 11;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT_ID);
        MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(authority, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(authority, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(authority, "contacts/filter", CONTACTS_FILTER);
        MATCHER.addURI(authority, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "data/emails", EMAILS);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(authority, "profile/data", PROFILE_DATA);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
                + " starred INTEGER NOT NULL DEFAULT 0, has_phone_number INTEGER NOT NULL DEFAULT 0,"
                + " photo_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
        // contact_id is the raw contact's own id: raw contacts are never joined into one contact,
        // as Android aggregates them.
        db.execSQL("CREATE VIEW data_view AS SELECT data._id AS _id, raw_contact_id, raw_contact_id AS contact_id,"
                + " mimetype, data1, data2, data3, data15, lookup, display_name, starred, has_phone_number,"
                + " photo_id, photo_uri, photo_thumb_uri FROM data JOIN contacts ON contacts._id = data.raw_contact_id");
        db.execSQL("CREATE VIEW phone_lookup_view AS SELECT contacts._id AS _id, lookup, display_name, starred,"
                + " has_phone_number, photo_id, photo_uri, photo_thumb_uri, data._id AS data_id, data1 AS number,"
                + " data2 AS type, data3 AS label FROM data JOIN contacts ON contacts._id = data.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String table;
        String where;
        List<String> args = new ArrayList<String>();
        switch (MATCHER.match(uri)) {
        case CONTACTS:
            table = "contacts";
            where = null;
            break;
        case CONTACT_ID:
            table = "contacts";
            where = "_id = ?";
            args.add(segments.get(1));
            break;
        case CONTACT_LOOKUP:
            table = "contacts";
            where = "lookup = ?";
            args.add(segments.get(2));
            if (segments.size() > 3) {
                where += " AND _id = ?";
                args.add(segments.get(3));
            }
            break;
        case CONTACTS_FILTER:
            table = "contacts";
            String text = segments.size() > 2 ? segments.get(2) : "";
            text = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            where = "(display_name LIKE ? ESCAPE '\\' OR display_name LIKE ? ESCAPE '\\')";
            args.add(text + "%");
            args.add("% " + text + "%");
            break;
        case CONTACT_PHOTO:
            table = "data_view";
            where = "contact_id = ? AND mimetype = ?";
            args.add(segments.get(1));
            args.add(Photo.CONTENT_ITEM_TYPE);
            break;
        case DATA:
            table = "data_view";
            where = null;
            break;
        case PHONES:
            table = "data_view";
            where = "mimetype = ?";
            args.add(Phone.CONTENT_ITEM_TYPE);
            break;
        case EMAILS:
            table = "data_view";
            where = "mimetype = ?";
            args.add(Email.CONTENT_ITEM_TYPE);
            break;
        case PHONE_LOOKUP:
            table = "phone_lookup_view";
            where = "data_id IN (" + matchingPhoneRows(segments.get(1), args) + ")";
            break;
        case PROFILE_DATA:
            // A null projection gives a cursor with no columns at all; Android returns all of the
            // table's columns for it.
            return new MatrixCursor(projection == null ? new String[0] : projection);
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null) {
            where = where == null ? localized(selection) : where + " AND (" + localized(selection) + ")";
        }
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        Cursor cursor = db.query(table, projection, where, args.toArray(new String[args.size()]), null, null,
                sortOrder == null ? null : localized(sortOrder));
        // Robolectric tells observers of a Uri and of its parents' descendants, not of its children, so
        // cursors watch Contacts.CONTENT_URI, which every change notifies.
        cursor.setNotificationUri(resolver(), Contacts.CONTENT_URI);
        return cursor;
    }

    /**
     * Adds to args the ids of the phone rows whose number matches number, and returns as many "?"s.
     */
    private String matchingPhoneRows(String number, List<String> args) {
        StringBuilder marks = new StringBuilder();
        Cursor phones = db.query("data", new String[] {"_id", "data1"}, "mimetype = ?",
                new String[] {Phone.CONTENT_ITEM_TYPE}, null, null, null);
        try {
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(number, phones.getString(1))) {
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    args.add(phones.getString(0));
                }
            }
        } finally {
            phones.close();
        }
        return marks.toString();
    }

    /** The Android-only collations, which this SQLite lacks, as NOCASE. */
    private static String localized(String sql) {
        return sql.replaceAll("(?i)COLLATE\\s+(LOCALIZED|UNICODE)", "COLLATE NOCASE");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        switch (MATCHER.match(uri)) {
        case RAW_CONTACTS:
            ContentValues contact = new ContentValues();
            if (values != null && values.containsKey(Contacts.STARRED)) {
                contact.put(Contacts.STARRED, values.getAsInteger(Contacts.STARRED));
            }
            long id = db.insertOrThrow("contacts", Contacts.DISPLAY_NAME, contact);
            ContentValues lookup = new ContentValues();
            lookup.put(Contacts.LOOKUP_KEY, "0r" + id);
            db.update("contacts", lookup, "_id = ?", new String[] {Long.toString(id)});
            result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
            break;
        case DATA:
            // The data table has only data1-data3 and data15; a value for any other data column,
            // such as data4 or is_primary, makes this insert throw, where Android stores it.
            long dataId = db.insertOrThrow("data", null, values);
            String[] owner = {values.getAsString(Data.RAW_CONTACT_ID)};
            String mimetype = values.getAsString(Data.MIMETYPE);
            ContentValues change = new ContentValues();
            // Only a structured name sets display_name; Android also takes a contact's name from a
            // nickname, organization, number or e-mail when it has none, so such a contact keeps a
            // null name here.
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                change.put(Contacts.DISPLAY_NAME, values.getAsString(StructuredName.DISPLAY_NAME));
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                change.put(Contacts.HAS_PHONE_NUMBER, 1);
            }
            if (change.size() > 0) {
                db.update("contacts", change, "_id = ?", owner);
            }
            result = ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
            break;
        default:
            throw new IllegalArgumentException("Insert not served for " + uri);
        }
        notifyChange(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String where;
        List<String> args = new ArrayList<String>();
        switch (MATCHER.match(uri)) {
        case CONTACTS:
            where = selection == null ? null : localized(selection);
            break;
        case CONTACT_ID:
            where = "_id = ?" + (selection == null ? "" : " AND (" + localized(selection) + ")");
            args.add(uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Update not served for " + uri);
        }
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        int count = db.update("contacts", values, where, args.toArray(new String[args.size()]));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Android's contacts provider deletes contacts and data rows; here every delete throws.
        throw new UnsupportedOperationException("Delete not served for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; Android's contacts provider returns the MIME type of the contact, data
        // or directory the Uri names.
        return null;
    }

    private ContentResolver resolver() {
        return getContext().getContentResolver();
    }

    private void notifyChange(Uri uri) {
        resolver().notifyChange(uri, null);
        if (!uri.equals(Contacts.CONTENT_URI)) {
            resolver().notifyChange(Contacts.CONTENT_URI, null);
        }
    }

    // ---------------------------------------------------------------- for the code playing the host

    /**
     * Installs a fresh, empty contacts database and call log in the running Robolectric application.
     */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(ContactsStandIn.class).create(info);
        ContactsStandInCallLog.register();
    }

    private static ContentResolver appResolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Adds a contact with this display name and these numbers (type mobile); returns its contact id.
     */
    public static long addContact(String name, String... numbers) {
        long id = ContentUris.parseId(appResolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        appResolver().insert(Data.CONTENT_URI, values);
        for (String number : numbers) {
            addNumber(id, number, Phone.TYPE_MOBILE, null);
        }
        return id;
    }

    /**
     * Adds a number of a Phone.TYPE_* type to the contact; label is for Phone.TYPE_CUSTOM (else null).
     */
    public static void addNumber(long contactId, String number, int type, String label) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, contactId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        values.put(Phone.LABEL, label);
        appResolver().insert(Data.CONTENT_URI, values);
    }

    /** Adds an e-mail address to the contact. */
    public static void addEmail(long contactId, String address) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, contactId);
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.ADDRESS, address);
        appResolver().insert(Data.CONTENT_URI, values);
    }

    /** Marks the contact as a favourite (starred). */
    public static void star(long contactId) {
        ContentValues values = new ContentValues();
        values.put(Contacts.STARRED, 1);
        appResolver().update(Contacts.CONTENT_URI, values, Contacts._ID + " = ?",
                new String[] {Long.toString(contactId)});
    }
}
