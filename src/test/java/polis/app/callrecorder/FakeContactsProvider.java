/*
 * A test ContentProvider under the contacts authority, backed by an in-memory SQLite table of name
 * and number rows. install registers it and fills the table. query then serves phone_lookup URIs
 * by exact number and every other URI straight from the same table; writes through the resolver
 * are ignored.
 */
package polis.app.callrecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The device's contacts for tests: phone rows (display_name, data1) queried by selection, and the
 * phone_lookup path that finds a contact by its number.
 */
public class FakeContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the provider and adds the contacts, given as name, number, name, number... */
    public static void install(String... namesAndNumbers) {
        // Registered under the contacts authority, so for the rest of the test resolver queries on
        // contacts URIs reach this provider.
        FakeContactsProvider provider = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        // Arguments are taken in pairs; an odd count fails on the last name with an index out of
        // range.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("display_name", namesAndNumbers[i]);
            values.put("data1", namesAndNumbers[i + 1]);
            provider.db.insert("phones", null, values);
        }
    }

    @Override
    public boolean onCreate() {
        // A null path keeps the database in memory only, so each registration starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            // The number is the last path segment and must equal data1 exactly; on this path the
            // caller's selection and order are ignored.
            return db.query("phones", projection, "data1 = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        // Any other path reads the same table with the caller's own selection and order.
        return db.query("phones", projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes return null or 0 and change nothing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
