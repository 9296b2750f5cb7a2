// Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY): one in-memory SQLite
// table of contacts. It is the device's, not the app's: tests register it and add the contacts.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " has_phone_number INTEGER, custom_ringtone TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow("contacts", null, values));
    }

    /**
     * A contact's URI answers its row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("contacts", projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
    }

    /**
     * Stores the contact's custom ringtone; its other columns stay as they are.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues ringtone = new ContentValues();
        ringtone.put("custom_ringtone", values.getAsString("custom_ringtone"));
        return db.update("contacts", ringtone, "_id=?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
