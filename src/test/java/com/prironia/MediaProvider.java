package com.prironia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * The phone's media store in the tests: answers the gallery's queries with the one file that a
 * test put there (its id 1, or its path), and gives a camera's output file a content address.
 */
public class MediaProvider extends ContentProvider {
    /**
     * Static, because the provider instance is created by the framework. Tests set the path before
     * the app queries.
     */
    static String path;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // One row, one column. Only the first projected column is read: "_id" yields 1, anything
        // else yields the path. The projection must be non-null.
        cursor.addRow(new Object[]{projection[0].equals("_id") ? (Object) 1 : path});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // Every call returns the images address with id 1, whatever the method.
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        return out;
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
