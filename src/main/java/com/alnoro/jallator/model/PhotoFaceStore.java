/*
 * Stores per-photo face detection results in a local SQLite table keyed by a caller-supplied
 * identifier. The singleton's helper creates the table on first open. saveFaceResult flattens a
 * detection result into one row, serialising the face list and the overall face to JSON text. Each
 * save replaces any earlier row for the same identifier.
 */
package com.alnoro.jallator.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnoro.jallator.PurpleRainApp;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLite store for the face detection results of photos.
 */
public class PhotoFaceStore {

    private DatabaseHelper dbHelper;
    private static final String[] COLUMNS = {"item_id", "eye_center_x", "eye_center_y", "faces", "totalFace", "last_modify_time", "item_uri", "item_orientation"};

    /**
     * The database helper is built with the app instance on the first call. The database file
     * itself opens only when saveFaceResult asks for it.
     */
    public static PhotoFaceStore getInstance() {
        return PhotoFaceStoreHolder.instance;
    }

    private PhotoFaceStore(Context app) {
        dbHelper = new DatabaseHelper(app);
    }

    private static class PhotoFaceStoreHolder {
        private static final PhotoFaceStore instance = new PhotoFaceStore(PurpleRainApp.getLastInstance());
    }

    /**
     * Uses replace on the item_id primary key, so saving twice with the same identifier overwrites
     * the whole row. Columns not put here are reset to their defaults or NULL. Returns the row ID,
     * or -1 if SQLite reports an error.
     */
    public long saveFaceResult(Photo photo, String identifier, WDFaceResult faceResult) {
        ContentValues values = new ContentValues();
        values.put("item_id", identifier);
        if (faceResult.getAnchor() != null) {
            values.put("eye_center_x", faceResult.getAnchor().x);
            values.put("eye_center_y", faceResult.getAnchor().y);
        } else {
            // -2 is stored when there is no anchor, distinct from the column default -1.
            values.put("eye_center_x", -2);
            values.put("eye_center_y", -2);
        }

        values.put("last_modify_time", photo.lastmodified);
        values.put("item_uri", photo.path);
        // Orientation is always written as 0, whatever the photo.
        values.put("item_orientation", 0);

        // Faces whose toJson returns null are dropped. An empty or null face list leaves the
        // column NULL instead of storing "[]".
        if (faceResult.getFaces() != null && faceResult.getFaces().size() > 0) {
            JSONArray faces = new JSONArray();
            for (WDFace face : faceResult.getFaces()) {
                JSONObject o = face.toJson();
                if (o != null) {
                    faces.put(o);
                }
            }
            values.put("faces", faces.toString());
        }

        if (faceResult.getFace() != null) {
            JSONObject o = faceResult.getFace().toJson();
            if (o != null) {
                values.put("totalFace", o.toString());
            }
        }

        // The first call opens or creates jallator.db, which runs onCreate if the table has never
        // been made.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.replace("unique_photo_item", null, values);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Version 1 of the schema. Raising it would route existing databases through
            // onUpgrade.
            super(context, "jallator.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS unique_photo_item" +
                    " (item_id TEXT not null," +
                    " last_modify_time long not null default 0," +
                    " eye_center_x double not null default -1," +
                    " eye_center_y double not null default -1," +
                    " faces TEXT, totalFace TEXT," +
                    " item_uri TEXT," +
                    " item_orientation integer not null default 0, PRIMARY KEY (item_id));");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int old, int current) {
            // Repeats the create statement with IF NOT EXISTS, so an existing table and its rows
            // are kept as they are, and no columns are added or changed.
            db.execSQL("CREATE TABLE IF NOT EXISTS unique_photo_item" +
                    " (item_id TEXT not null," +
                    " last_modify_time long not null default 0," +
                    " eye_center_x double not null default -1," +
                    " eye_center_y double not null default -1," +
                    " faces TEXT, totalFace TEXT," +
                    " item_uri TEXT," +
                    " item_orientation integer not null default 0, PRIMARY KEY (item_id));");
        }
    }
}
