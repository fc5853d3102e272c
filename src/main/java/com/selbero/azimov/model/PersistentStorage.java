/*
 * Keeps the app's local SQLite data (user-placed locations, image ratings and received push
 * messages) behind one helper, which open() must create before any other method is called. Each
 * write or single-value read asks the helper for a database, runs one statement and closes that
 * database before returning. Methods that return a Cursor leave the database open so the caller
 * can read the cursor and then close it. The nested helper builds every table on first install and
 * steps any older stored schema version forward to DATABASE_VERSION, including the pid,
 * pid_category and cache_record tables.
 */
package com.selbero.azimov.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PersistentStorage {
    // database
    private static final String DATABASE_NAME = "persistentstorage.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs with their stored
     * version, so every bump needs a matching step there and the same change in onCreate.
     */
    private static final int DATABASE_VERSION = 9;

    // user locations table
    private static final String TABLE_USERLOCATIONS = "UserLocations";
    private static final String USERLOCATIONS_FIELD_ID = "_id",
            USERLOCATIONS_FIELD_LABEL = "label", USERLOCATIONS_FIELD_LAT = "latitude",
            USERLOCATIONS_FIELD_LONG = "longitude", USERLOCATIONS_FIELD_ICON = "icon";

    /**
     * Declaring _id as INTEGER PRIMARY KEY makes it the rowid, which is the value insert returns
     * and the id that removeUserLocation and the title methods match on.
     */
    private static final String USERLOCATIONS_CREATE_TABLE = "CREATE TABLE "
            + TABLE_USERLOCATIONS + " (" +
            USERLOCATIONS_FIELD_ID + " INTEGER PRIMARY KEY," + USERLOCATIONS_FIELD_LABEL
            + " TEXT," + USERLOCATIONS_FIELD_LAT + " INTEGER," + USERLOCATIONS_FIELD_LONG
            + " INTEGER," + USERLOCATIONS_FIELD_ICON + " TEXT);";

    // Images ratings table
    private static final String TABLE_IMAGERATINGS = "ImageRatings";
    private static final String IMAGERATINGS_FIELD_ID = "_id", IMAGERATINGS_FIELD_IMAGEID = "imageId",
            IMAGERATINGS_FIELD_RATING = "rating";

    /**
     * imageId carries no UNIQUE constraint; only the update-then-insert in setRatingForImage keeps
     * one row per image.
     */
    private static final String IMAGERATINGS_CREATE_TABLE = "CREATE TABLE "
            + TABLE_IMAGERATINGS + " (" +
            IMAGERATINGS_FIELD_ID + " INTEGER PRIMARY KEY,"
            + IMAGERATINGS_FIELD_IMAGEID + " TEXT,"
            + IMAGERATINGS_FIELD_RATING + " INTEGER);";

    /**
     * Stored by ordinal (UNREAD = 0, READ = 1), so reordering or inserting constants changes the
     * meaning of rows already in the database.
     */
    public enum PushMessageState {
        UNREAD, READ
    }

    /**
     * Public so callers can find columns by name in the Cursor that pushMessagesCursor returns.
     */
    public static final String PUSHMESSAGES_FIELD_ID = "_id",
            PUSHMESSAGES_FIELD_MESSAGEID = "messageId", PUSHMESSAGES_FIELD_MESSAGE = "message",
            PUSHMESSAGES_FIELD_DATE = "date_received", PUSHMESSAGES_FIELD_STATE = "state",
            PUSHMESSAGES_FIELD_KEY = "key", PUSHMESSAGES_FIELD_VALUE = "value";

    // Push messages table
    private static final String TABLE_PUSHMESSAGES = "PushMessages";

    /**
     * messageId is not unique, so setPushMessageState and getMessageExtraUrl act on every row that
     * carries the same id.
     */
    private static final String PUSHMESSAGES_CREATE_TABLE = "CREATE TABLE "
            + TABLE_PUSHMESSAGES + " (" +
            PUSHMESSAGES_FIELD_ID + " INTEGER PRIMARY KEY,"
            + PUSHMESSAGES_FIELD_MESSAGEID + " INTEGER,"
            + PUSHMESSAGES_FIELD_MESSAGE + " TEXT,"
            + PUSHMESSAGES_FIELD_DATE + " TEXT,"
            + PUSHMESSAGES_FIELD_STATE + " INTEGER, "
            + PUSHMESSAGES_FIELD_KEY + " TEXT,"
            + PUSHMESSAGES_FIELD_VALUE + " TEXT);";

    // Database stuff
    private DatabaseHelper mDbHelper;

    /**
     * Closes any previous helper before replacing it, so calling open twice does not leave the
     * first one open; the database file itself is opened only when a method first asks the helper
     * for it.
     */
    public void open(Context ctx) {
        close();
        mDbHelper = new DatabaseHelper(ctx);
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Like every accessor below, this throws NullPointerException if open() has not run yet.
     */
    public SQLiteDatabase getdb() {
        return mDbHelper.getWritableDatabase();
    }

    /**
     * Columns come in the order _id, label, latitude, longitude, icon. The database stays open
     * because the cursor reads from it, and the caller must close the cursor.
     */
    public Cursor userLocationsCursor() {
        Log.d(TAG, "quering for custom pins");
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(TABLE_USERLOCATIONS, new String[] { USERLOCATIONS_FIELD_ID,
                USERLOCATIONS_FIELD_LABEL, USERLOCATIONS_FIELD_LAT, USERLOCATIONS_FIELD_LONG,
                USERLOCATIONS_FIELD_ICON }, null, null, null, null, null);
    }

    /**
     * Inserts one push message stamped with the current time and returns the new row id, or -1
     * when SQLite rejects the insert.
     */
    public long addPushMessage(int messageId, String message,
            PushMessageState state, String key, String value) {

        // Locale.US and UTC give a fixed ASCII layout that does not depend on the device, so
        // stored dates compare correctly as strings.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String time = dateFormat.format(new Date());
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final ContentValues insertValues = new ContentValues();
        insertValues.put(PUSHMESSAGES_FIELD_MESSAGEID, messageId);
        insertValues.put(PUSHMESSAGES_FIELD_MESSAGE, message);
        insertValues.put(PUSHMESSAGES_FIELD_DATE, time);
        insertValues.put(PUSHMESSAGES_FIELD_STATE, state.ordinal());
        // key and value are stored only as a pair. If either is null or empty, both columns stay
        // NULL, and getMessageExtraUrl then finds nothing for that message.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            insertValues.put(PUSHMESSAGES_FIELD_KEY, key);
            insertValues.put(PUSHMESSAGES_FIELD_VALUE, value);
        }
        long res = db.insert(TABLE_PUSHMESSAGES, null, insertValues);
        db.close();
        return res;
    }

    /**
     * Sets the state of every row with this messageId and returns how many rows changed; 0 means
     * no such message exists.
     */
    public int setPushMessageState(int messageId, PushMessageState state) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put(PUSHMESSAGES_FIELD_STATE, state.ordinal());
        int ret = db.update(TABLE_PUSHMESSAGES, args, PUSHMESSAGES_FIELD_MESSAGEID + " = "
                + String.valueOf(messageId), null);
        db.close();
        return ret;
    }

    public int pushMessageCount(boolean unread) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Counts rows whose state equals UNREAD's ordinal, 0; the count arrives as the only column
        // of the only result row.
        final Cursor cursor = db.rawQuery("SELECT "
                + "COUNT(" + PUSHMESSAGES_FIELD_ID + ") FROM " + TABLE_PUSHMESSAGES
                + " WHERE " + PUSHMESSAGES_FIELD_STATE + " = " + PushMessageState.UNREAD.ordinal(),
                null);
        // Stays 0 if the cursor is null or has no row.
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        db.close();
        return count;
    }

    /**
     * With showRead true no selection is applied and every message is returned; otherwise only
     * state 0 is returned. Ordering by _id descending puts the most recently inserted message
     * first. Columns are _id, messageId, message, state, date_received, and the caller closes the
     * cursor.
     */
    public Cursor pushMessagesCursor(boolean showRead) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(TABLE_PUSHMESSAGES, new String[] { PUSHMESSAGES_FIELD_ID,
                PUSHMESSAGES_FIELD_MESSAGEID, PUSHMESSAGES_FIELD_MESSAGE,
                PUSHMESSAGES_FIELD_STATE, PUSHMESSAGES_FIELD_DATE },
                showRead ? null : PUSHMESSAGES_FIELD_STATE + " = " + PushMessageState.UNREAD.ordinal(),
                null, null, null, PUSHMESSAGES_FIELD_ID + " desc");
    }

    /**
     * Returns the value stored under key "url" for this message, with both values bound as
     * arguments. The first matching row wins; the result is null when no row matches or the value
     * is NULL.
     */
    public String getMessageExtraUrl(int messageId) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final Cursor cursor = db.query(TABLE_PUSHMESSAGES, new String[] {
                PUSHMESSAGES_FIELD_VALUE }, PUSHMESSAGES_FIELD_KEY + "=? AND "
                + PUSHMESSAGES_FIELD_MESSAGEID + "=?", new String[] { "url",
                String.valueOf(messageId) }, null, null, null);
        String ret = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Returns the new _id, or -1 on failure; removeUserLocation and the title methods take that
     * id.
     */
    public long addUserLocation(String label, String latitude, String longitude, String icon) {
        Log.d(TAG, "inserting custom pin into db");
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final ContentValues insertValues = new ContentValues();
        insertValues.put(USERLOCATIONS_FIELD_LABEL, label);
        insertValues.put(USERLOCATIONS_FIELD_LAT, latitude);
        insertValues.put(USERLOCATIONS_FIELD_LONG, longitude);
        insertValues.put(USERLOCATIONS_FIELD_ICON, icon);
        long res = db.insert(TABLE_USERLOCATIONS, null, insertValues);
        db.close();
        return res;
    }

    public void removeAllUserLocations() {
        Log.d(TAG, "removing all custom pins from db");

        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // A null where-clause deletes every row in the table.
        db.delete(TABLE_USERLOCATIONS, null, null);
        db.close();
    }

    public void removeUserLocation(long id) {
        Log.d(TAG, "removing a custom pin");
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // id is a long, so the concatenated clause is always a numeric comparison; an absent id
        // deletes nothing.
        db.delete(TABLE_USERLOCATIONS, "_id=" + id, null);
        db.close();
    }

    /**
     * Returns the label, or null when no row has this id or its label is NULL.
     */
    public String getUserLocationTitle(long id) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_USERLOCATIONS,
                new String[] { USERLOCATIONS_FIELD_LABEL },
                "_id=" + id, null, null, null, null);

        String title = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(0);
            }
            cursor.close();
        }
        return title;
    }

    public void renameUserLocationTitle(long id, String title) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(USERLOCATIONS_FIELD_LABEL, title);
        // When the id is absent this updates zero rows, with no error.
        db.update(TABLE_USERLOCATIONS, contentValues, "_id=?", new String[] { String.valueOf(id) });
        db.close();

    }

    /**
     * Returns the stored rating, or 0 when none is saved, so an unrated image and a stored 0 look
     * the same. The limit "1" reads only the first matching row.
     */
    public int ratingForImage(String imageId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = db.query(TABLE_IMAGERATINGS,
                new String[] { IMAGERATINGS_FIELD_RATING },
                IMAGERATINGS_FIELD_IMAGEID + " = ?", new String[] { imageId }, null, null, null,
                "1");
        int res = 0;
        if (c != null) {
            if (c.getCount() > 0 && c.moveToFirst()) {
                res = c.getInt(0);
            }
            c.close();
        }
        db.close();
        return res;
    }

    /**
     * Updates first and inserts only when nothing matched. For example, setting 3 and then 5 for
     * the same image rewrites the existing row to 5 rather than adding a second row.
     */
    public void setRatingForImage(String imageId, int rating) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues insertValues = new ContentValues();
        insertValues.put(IMAGERATINGS_FIELD_IMAGEID, imageId);
        insertValues.put(IMAGERATINGS_FIELD_RATING, rating);
        int updated = db.update(TABLE_IMAGERATINGS, insertValues,
                IMAGERATINGS_FIELD_IMAGEID + " = ?", new String[] { imageId });
        if (updated == 0) {
            db.insert(TABLE_IMAGERATINGS, null, insertValues);
        }
        db.close();
    }

    private static final String TAG = "PersistentStorage";

    /**
     * Only creates or migrates the schema; the queries are all in the outer class.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when no database file exists yet, so it must build the full current schema in
         * one go, with the same column lists as the creation steps in onUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(USERLOCATIONS_CREATE_TABLE);
            db.execSQL(IMAGERATINGS_CREATE_TABLE);
            db.execSQL(PUSHMESSAGES_CREATE_TABLE);

            db.execSQL("CREATE TABLE pid ( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "pid TEXT, " +
                    "title TEXT, " +
                    "time_start TEXT, " +
                    "time_stop TEXT, " +
                    "city TEXT, " +
                    "country TEXT, " +
                    "gps_lat TEXT, " +
                    "gps_lng TEXT, " +
                    "picture_url TEXT, " +
                    "picture_thumb TEXT, " +
                    "description TEXT, " +
                    "website TEXT, " +
                    "venue TEXT, " +
                    "active INTEGER DEFAULT(1), " +
                    "search TEXT, " +
                    "featured INTEGER DEFAULT(0), " +
                    "category TEXT DEFAULT(-1), " +
                    "original_id TEXT, " +
                    "registration_link TEXT, " +
                    "original_code TEXT, " +
                    "access_timestamp TIMESTAMP, " +
                    "store_link TEXT " +
                    ");");
            db.execSQL("CREATE TABLE pid_category ( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "cat_id INTEGER DEFAULT(0), " +
                    "title TEXT, " +
                    "count INTEGER DEFAULT(0), " +
                    "thumb_image TEXT" +
                    ");");
            db.execSQL("CREATE TABLE cache_record ( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "hash TEXT, " +
                    "interval INTEGER DEFAULT(1), " +
                    "last_update_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "pid TEXT " +
                    ");");
        }

        /**
         * Each step is guarded by the stored versions that lack its change, so a single call
         * brings any older database to the current schema. Example: from version 5, the steps
         * below 4 are skipped, and the ALTERs add venue, access_timestamp, store_link and
         * thumb_image, in that order.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // if old version is < 2 create table imageRatings
            if (oldVersion < 2) {
                db.execSQL(IMAGERATINGS_CREATE_TABLE);
            }

            if (oldVersion < 3) {
                db.execSQL(PUSHMESSAGES_CREATE_TABLE);
            }
            // Databases older than 4 get these three tables with all their current columns. The
            // ALTER steps below therefore require oldVersion >= 4, since adding an existing column
            // again would fail with a duplicate column error.
            if (oldVersion < 4) {
                db.execSQL("CREATE TABLE pid ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "pid TEXT, " +
                        "title TEXT, " +
                        "time_start TEXT, " +
                        "time_stop TEXT, " +
                        "city TEXT, " +
                        "country TEXT, " +
                        "gps_lat TEXT, " +
                        "gps_lng TEXT, " +
                        "picture_url TEXT, " +
                        "picture_thumb TEXT, " +
                        "description TEXT, " +
                        "website TEXT, " +
                        "venue TEXT, " +
                        "active INTEGER DEFAULT(1), " +
                        "search TEXT, " +
                        "featured INTEGER DEFAULT(0), " +
                        "category TEXT DEFAULT(-1), " +
                        "original_id TEXT, " +
                        "registration_link TEXT, " +
                        "original_code TEXT, " +
                        "access_timestamp TIMESTAMP, " +
                        "store_link TEXT " +
                        ");");
                db.execSQL("CREATE TABLE pid_category ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "cat_id INTEGER DEFAULT(0), " +
                        "title TEXT, " +
                        "count INTEGER DEFAULT(0), " +
                        "thumb_image TEXT" +
                        ");");
                db.execSQL("CREATE TABLE cache_record ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "hash TEXT, " +
                        "interval INTEGER DEFAULT(1), " +
                        "last_update_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "pid TEXT " +
                        ");");
            }
            // Each ALTER adds one column introduced after version 4; its upper bound is the last
            // version that lacked it.
            if (oldVersion == 4) {
                db.execSQL("ALTER TABLE pid ADD COLUMN website TEXT");
            }
            if (oldVersion == 4 || oldVersion == 5) {
                db.execSQL("ALTER TABLE pid ADD COLUMN venue TEXT");
            }
            if (oldVersion <= 6 && oldVersion >= 4) {
                db.execSQL("ALTER TABLE pid ADD COLUMN access_timestamp TIMESTAMP DEFAULT(0)");
            }
            if (oldVersion <= 7 && oldVersion >= 4) {
                db.execSQL("ALTER TABLE pid ADD COLUMN store_link TEXT");
            }
            if (oldVersion <= 8 && oldVersion >= 4) {
                db.execSQL("ALTER TABLE pid_category ADD COLUMN thumb_image TEXT");
            }
        }
    }
}
