package com.google.android.gsf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

/**
 * Stand-in for the device's Google services provider (content://com.google.android.gsf.gservices):
 * answers each key asked for in the selection arguments with a (name, value) row, the value taken
 * from the device's secure settings; a key without a value gives no row.
 */
public class GservicesProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"name", "value"});
        if (selectionArgs != null) {
            for (String key : selectionArgs) {
                String value = Settings.Secure.getString(getContext().getContentResolver(), key);
                if (value != null) {
                    cursor.addRow(new Object[] {key, value});
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
