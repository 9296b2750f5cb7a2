// Stand-in for the phone's media store (authority "media") as Android 9 and before kept it for
// apps that register files by path: one in-memory SQLite table of audio rows. It is the device's,
// not the app's: tests register it in place of the host's own.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " mime_type TEXT, _size INTEGER, artist TEXT, is_ringtone INTEGER, is_notification INTEGER,"
                + " is_alarm INTEGER, is_music INTEGER)");
        return true;
    }

    /**
     * Returns the given collection URI with the new row's id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * The mime type of the row the URI names, or null when there is none.
     */
    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = db.query("audio", new String[]{"mime_type"}, "_id=?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
