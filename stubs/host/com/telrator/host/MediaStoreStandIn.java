/*
 * Keeps its rows in an in-memory database, so they last only as long as this provider, unlike the
 * real MediaStore's stored index.
 */
package com.telrator.host;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Host stand-in for the system MediaStore provider (authority "media"), which the Robolectric host lacks. Image
 * rows live in an SQLite table, each row's bytes in a file of its own (its _data). It answers insert, query,
 * update, delete and openFile, and through call the delete request (a PendingIntent to the host's confirmation,
 * which the caller plays) and the renaming of a document.
 */
public class MediaStoreStandIn extends ContentProvider {

    public static final String ACTION_CONFIRM_DELETE = "com.telrator.host.action.CONFIRM_DELETE";
    private static final String TABLE = "images";
    private SQLiteDatabase db;
    private File dir;
    private int deleteRequests;

    @Override
    public boolean onCreate() {
        dir = new File(getContext().getCacheDir(), "media");
        dir.mkdirs();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT,"
                + " date_added INTEGER, datetaken INTEGER, is_pending INTEGER, description TEXT,"
                + " owner_package_name TEXT, _data TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every insert goes to the one images table whatever the URI, and only _data is filled in
        // here, where the real MediaStore also sets columns such as date_added and
        // owner_package_name itself.
        long id = db.insert(TABLE, null, values);
        if (values.getAsString(MediaStore.MediaColumns.DATA) == null) {
            ContentValues data = new ContentValues();
            data.put(MediaStore.MediaColumns.DATA, new File(dir, id + ".jpg").getPath());
            db.update(TABLE, data, "_id = ?", new String[]{String.valueOf(id)});
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
    }

    /**
     * Rows and their files go whatever their owner_package_name, with none of the ownership checks
     * by which the real MediaStore refuses another app's items.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // For a whole-table URI this gives the first row's MIME type, where the real provider
        // gives the collection's directory type.
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (id(uri) < 0 || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (method.equals("create_delete_request")) {
            Intent confirm = new Intent(ACTION_CONFIRM_DELETE);
            confirm.setClipData(extras.getParcelable("clip_data"));
            result.putParcelable("result", PendingIntent.getActivity(getContext(), ++deleteRequests, confirm, PendingIntent.FLAG_IMMUTABLE));
        } else if (method.equals("android:renameDocument")) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            update(uri, values, null, null);
            result.putParcelable(DocumentsContract.EXTRA_URI, uri);
        }
        return result;
    }

    /** The row id that the URI names, or -1 for the whole table. */
    private static long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    /** The selection, narrowed to one row when the URI names its id. */
    private static String where(Uri uri, String selection) {
        if (id(uri) < 0) return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (id(uri) < 0) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        if (n > 0) System.arraycopy(selectionArgs, 0, all, 0, n);
        all[n] = String.valueOf(id(uri));
        return all;
    }
}
