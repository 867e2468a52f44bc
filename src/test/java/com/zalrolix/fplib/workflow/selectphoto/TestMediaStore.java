/*
 * A MediaStore content provider for Robolectric tests that answers image queries from a static
 * list of rows. A test calls install to empty the list and register the provider under the
 * MediaStore authority, then calls add once per file, so the picker's later queries see exactly
 * those images. query filters the shared rows by bucket and MIME type and copies out only the
 * requested columns.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device's image gallery for picker tests: a MediaStore provider answering from the rows a test adds. */
public class TestMediaStore extends ContentProvider {
    /**
     * Static, so the provider instance Robolectric creates reads the same rows that the static add
     * method writes; rows outlive a test until install clears them.
     */
    private static final List<Map<String, Object>> rows = new ArrayList<>();

    public static void install() {
        // Clearing before registering keeps an earlier test's images out of this test's gallery.
        rows.clear();
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    public static void add(File file, String bucketId, String bucketName) {
        Map<String, Object> row = new HashMap<>();
        // IDs are one-based by insertion order: the first file added gets 1, the third gets 3.
        row.put(MediaStore.Images.Media._ID, rows.size() + 1);
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.SIZE, file.length());
        // Adding the row count keeps dates distinct even when files share a modified time; the
        // third file gets its time plus 2. DATE_ADDED and DATE_MODIFIED are in seconds, while
        // DATE_TAKEN below stays in milliseconds.
        row.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000 + rows.size());
        row.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000 + rows.size());
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified() + rows.size());
        // Every row reports 40 by 30 pixels, whatever the file holds.
        row.put(MediaStore.MediaColumns.WIDTH, 40);
        row.put(MediaStore.MediaColumns.HEIGHT, 30);
        row.put(MediaStore.Images.Media.ORIENTATION, 0);
        rows.add(row);
    }

    /** Reads the two selections the picker makes: by MIME type, or by bucket and MIME type. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> types = Arrays.asList(args == null ? new String[0] : args);
        String bucket = null;
        // The bucket form of the selection carries the bucket id as the first argument and MIME
        // types after it; e.g. args {"b1", "image/jpeg"} gives bucket b1 and types [image/jpeg].
        if (selection != null && selection.startsWith(MediaStore.Images.Media.BUCKET_ID)) {
            bucket = args[0];
            types = types.subList(1, types.size());
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            // An empty type list matches every MIME type, and a null bucket matches every bucket.
            if ((bucket == null || bucket.equals(row.get(MediaStore.Images.Media.BUCKET_ID)))
                    && (types.isEmpty() || types.contains(row.get(MediaStore.Images.Media.MIME_TYPE)))) {
                // A requested column the row does not hold comes back as null.
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    /**
     * Only query returns data; these overrides store nothing and report no changes.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
