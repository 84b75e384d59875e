/*
 * Stores Recording objects in one SQLite table, one row each. insert, update and delete go through
 * toValues, and every read goes through query, which maps the columns back by position and sorts
 * by id, highest first. The helper opens the database lazily on the first call and reuses it; the
 * caller owns closing it.
 */
package polis.app.callrecorder.storage2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The recordings table. Each call opens the database as it needs; close releases it.
 */
public class RecordingDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "recordings";
    /**
     * query reads the cursor by index, so this order must match the index used for each field
     * there.
     */
    private static final String[] COLUMNS = {"id", "file_path", "phone_number", "name",
            "contact_name", "call_type", "date", "duration", "locked", "upload_status", "note"};

    public RecordingDatabase(Context context) {
        // Version 1 with an empty onUpgrade, so raising the version would leave the existing table
        // unchanged.
        super(context, "recordings.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids growing without reuse, and the "id DESC" order relies on that to
        // put the newest first.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "file_path TEXT, phone_number TEXT, name TEXT, contact_name TEXT, call_type TEXT, "
                + "date TEXT, duration TEXT, locked INTEGER DEFAULT 0, "
                + "upload_status INTEGER DEFAULT 0, note TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a new recording and gives it its id.
     */
    public long insert(Recording recording) {
        // SQLiteDatabase.insert gives -1 when the row could not be stored, and that -1 then
        // becomes the recording's id.
        recording.setId(getWritableDatabase().insert(TABLE, null, toValues(recording)));
        return recording.getId();
    }

    public Recording getRecording(long id) {
        List<Recording> found = query("id = ?", new String[]{String.valueOf(id)});
        // null when no row has that id.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * All recordings, newest first.
     */
    public List<Recording> getAll() {
        return query(null, null);
    }

    /**
     * The recordings whose name, contact name, number or note holds the text.
     */
    public List<Recording> search(String text) {
        // The text is wrapped for a contains-match, e.g. "555" becomes "%555%"; SQLite's LIKE
        // ignores ASCII case, and % or _ inside the text also act as wildcards.
        String like = "%" + text + "%";
        return query("name LIKE ? OR contact_name LIKE ? OR phone_number LIKE ? OR note LIKE ?",
                new String[]{like, like, like, like});
    }

    public void update(Recording recording) {
        // Every column but id is rewritten from the object, so fields left null in it become null
        // in the row.
        getWritableDatabase().update(TABLE, toValues(recording), "id = ?",
                new String[]{String.valueOf(recording.getId())});
    }

    public void delete(Recording recording) {
        // Only the row goes; this method does not touch the recording's file.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(recording.getId())});
    }

    private List<Recording> query(String selection, String[] args) {
        List<Recording> recordings = new ArrayList<>();
        // try-with-resources closes the cursor even when reading fails.
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, args,
                null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                Recording recording = new Recording();
                recording.setId(cursor.getLong(0));
                recording.setFilePath(cursor.getString(1));
                recording.setPhoneNumber(cursor.getString(2));
                recording.setName(cursor.getString(3));
                recording.setContactName(cursor.getString(4));
                recording.setCallType(cursor.getString(5));
                recording.setDate(cursor.getString(6));
                recording.setDuration(cursor.getString(7));
                recording.setLocked(cursor.getInt(8));
                recording.setUploadStatus(cursor.getInt(9));
                recording.setNote(cursor.getString(10));
                recordings.add(recording);
            }
        }
        return recordings;
    }

    private static ContentValues toValues(Recording recording) {
        // id is left out, so insert lets SQLite choose it and update never changes it.
        ContentValues values = new ContentValues();
        values.put("file_path", recording.getFilePath());
        values.put("phone_number", recording.getPhoneNumber());
        values.put("name", recording.getName());
        values.put("contact_name", recording.getContactName());
        values.put("call_type", recording.getCallType());
        values.put("date", recording.getDate());
        values.put("duration", recording.getDuration());
        values.put("locked", recording.getLocked());
        values.put("upload_status", recording.getUploadStatus());
        values.put("note", recording.getNote());
        return values;
    }
}
