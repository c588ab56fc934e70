/*
 * Stand-in for the device's media provider (authority "media"), which the host does not give as a
 * device has it. It keeps MediaStore rows (_id, _data) for images and video in memory; the start and
 * the tests register it in place of Robolectric's own.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {

    private static final String ID = "_id";
    private static final String DATA = "_data";

    /** Each row: the table ("images" or "video"), its id and its file path. */
    private final List<Object[]> rows = new ArrayList<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Rows of the URI's table: the one row of an item URI, else those whose column equals the
     * argument of a "column=?" selection, else all.
     */
    private synchronized List<Object[]> find(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        List<Object[]> found = new ArrayList<>();
        for (Object[] row : rows) {
            if (!row[0].equals(segments.get(1))) {
                continue;
            }
            if (segments.size() > 3) {
                if (row[1].equals(ContentUris.parseId(uri))) {
                    found.add(row);
                }
            } else if (selection != null) {
                String column = selection.substring(0, selection.indexOf('=')).trim();
                if (String.valueOf(row[column.equals(ID) ? 1 : 2]).equals(selectionArgs[0])) {
                    found.add(row);
                }
            } else {
                found.add(row);
            }
        }
        return found;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (projection == null) {
            projection = new String[]{ID, DATA};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : find(uri, selection, selectionArgs)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = projection[i].equals(ID) ? row[1] : row[2];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new Object[]{uri.getPathSegments().get(1), ++lastId, values.getAsString(DATA)});
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Object[]> found = find(uri, selection, selectionArgs);
        rows.removeAll(found);
        return found.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Object[]> found = find(uri, null, null);
        if (found.size() != 1) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File((String) found.get(0)[2]),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
