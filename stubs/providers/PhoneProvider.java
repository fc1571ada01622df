/*
 * Stand-in for the phone's call log and contacts providers, which the Robolectric host lacks. Register it
 * for the authorities "call_log" and "com.android.contacts". It keeps inserted rows in an in-memory SQLite
 * database and answers the queries the app makes: CallLog.Calls.CONTENT_URI (table calls: number, date,
 * duration, type), ContactsContract.CommonDataKinds.Phone.CONTENT_URI (table phones: display_name, data1
 * = number, data2 = type, sort_key, photo_uri) and ContactsContract.PhoneLookup.CONTENT_FILTER_URI/<number>
 * (the phone rows whose number, without spaces and dashes, is that number). Anything else has no rows.
 * Like the phone's providers, it refuses to read calls without READ_CALL_LOG and contacts without READ_CONTACTS.
 */
package providers;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PhoneProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE phones(_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, data2 INTEGER,"
                + " sort_key TEXT, photo_uri TEXT)");
        return true;
    }

    /** The table behind a uri's first path segment, or null for the uris no query of the app reads. */
    private static String table(Uri uri) {
        switch (uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0)) {
            case "calls":
                return "calls";
            case "data":
            case "phone_lookup":
                return "phones";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null)
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        String permission = table.equals("calls") ? Manifest.permission.READ_CALL_LOG : Manifest.permission.READ_CONTACTS;
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission Denial: reading " + uri + " requires " + permission);
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            selection = "replace(replace(data1, ' ', ''), '-', '') = ?";
            selectionArgs = new String[]{uri.getLastPathSegment().replace(" ", "").replace("-", "")};
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (table(uri).equals("phones") && !values.containsKey("sort_key"))
            values.put("sort_key", values.getAsString("display_name"));
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
