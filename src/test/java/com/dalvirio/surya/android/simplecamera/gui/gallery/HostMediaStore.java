/*
 * Fake media-store content provider: install registers it under the media authority, addPhoto
 * writes a small JPEG with chosen EXIF tags into the cache directory and inserts a row pointing at
 * it, and the app then reads the rows and opens the files through the ordinary content resolver.
 * All rows live in one in-memory SQLite table created in onCreate, keyed by an auto-assigned _id.
 */
package com.dalvirio.surya.android.simplecamera.gui.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The host's media store under Robolectric: image rows (_id, _data, date_added) and their files. */
public class HostMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        // Robolectric creates the provider and calls onCreate here, so the table exists before
        // addPhoto inserts into it.
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Writes a JPEG with the given EXIF tags (name, value pairs) and adds it to the media store. */
    public static Uri addPhoto(Context context, String name, long dateAddedSeconds, String... exif) throws IOException {
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface attributes = new ExifInterface(file.getPath());
        // exif alternates tag names and values, so its length must be even; the tags are saved
        // into the file before the row exists.
        for (int i = 0; i < exif.length; i += 2) {
            attributes.setAttribute(exif[i], exif[i + 1]);
        }
        attributes.saveAttributes();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("date_added", dateAddedSeconds);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so the rows live only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER)");
        return true;
    }

    private static String[] byId(Uri uri) {
        return uri.getPathSegments().size() > 3 ? new String[]{uri.getLastPathSegment()} : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] id = byId(uri);
        // The caller's selection, arguments and sort order are not applied; rows always come back
        // in ascending _id order, which is insertion order.
        return db.query("images", projection, id == null ? null : "_id = ?", id, null, null, "_id");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the collection URI, the form byId recognises.
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The path comes from the row's _data column; with a collection URI the first row in _id
        // order is opened.
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("images", "_id = ?", byId(uri));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // No row is ever changed, and zero is always reported.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
