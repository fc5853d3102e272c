/*
 * Records when each data URI was last fetched, so callers can decide whether to fetch again. Each
 * URI is stored under its MD5 hash together with a refresh interval in minutes. updateTimeStamp
 * creates or touches the record, isExpired compares the elapsed time with the interval, and
 * removeRecord deletes the record. One shared instance keeps the database handle from
 * PersistentStorage.
 */
package com.selbero.azimov.model.baseDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.util.MathUtil;

public class CacheRecordTable {

    private static CacheRecordTable instance;

    private SQLiteDatabase mDb;

    /**
     * Default refresh interval in minutes; isExpired multiplies it by 60 to compare it with
     * elapsed seconds.
     */
    private static final int DEFAULT_INTERVAL_M = 1;

    public static synchronized CacheRecordTable getInstance(final Context ctx) {
        if (instance == null) {
            instance = new CacheRecordTable(ctx);
        }
        return instance;
    }

    private CacheRecordTable(final Context ctx) {
        final PersistentStorage store = new PersistentStorage();
        store.open(ctx);
        mDb = store.getdb();
    }

    public static final String TABLE_NAME = "cache_record";

    public static final String CREATE_TABLE = "CREATE TABLE cache_record ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "hash TEXT, "
            + "interval INTEGER DEFAULT(" + DEFAULT_INTERVAL_M + "), "
            + "last_update_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + "pid TEXT );";

    private static final String COL_ID = "_id";

    private static final String COL_PID = "pid";

    private static final String COL_HASH = "hash";

    private static final String COL_LAST_TIMESTAMP = "last_update_timestamp";

    private static final String COL_INTERVAL = "interval";

    public synchronized void updateTimeStamp(final String dataUri) {
        updateTimeStamp(dataUri, DEFAULT_INTERVAL_M);
    }

    /**
     * For a URI that already has a record, only the timestamp is reset, so an interval passed here
     * is ignored after the first insert. A new record takes its timestamp from the column default
     * CURRENT_TIMESTAMP.
     */
    public synchronized void updateTimeStamp(final String dataUri, final int cacheInterval) {

        final String hash = MathUtil.md5(dataUri);

        if (this.hasRecord(dataUri)) {
            final String sql = "update " + TABLE_NAME + " set " + COL_LAST_TIMESTAMP + " = CURRENT_TIMESTAMP where "
                    + COL_HASH + " = '"
                    + hash + "'";
            mDb.execSQL(sql);
        } else {

            //add new record
            final ContentValues cv = new ContentValues();
            cv.put(COL_HASH, hash);
            cv.put(COL_INTERVAL, cacheInterval);
            mDb.insert(TABLE_NAME, null, cv);
        }

    }

    /**
     * A URI that was never recorded counts as expired. Otherwise the count is positive only when
     * the seconds since the last update exceed interval*60. For an interval of 1, a record touched
     * 61 seconds ago is expired and one touched 59 seconds ago is not. If the query fails, count
     * stays 0 and the data is reported as fresh.
     */
    public synchronized boolean isExpired(final String dataUri) {

        if (this.hasRecord(dataUri)) {
            final String hash = MathUtil.md5(dataUri);
            final String sql = "SELECT count(_id), "
                    + "strftime('%s','now') - strftime('%s',"
                    + COL_LAST_TIMESTAMP
                    + ") AS diff FROM "
                    + TABLE_NAME
                    + " WHERE diff > "
                    + COL_INTERVAL
                    + "*60 AND "
                    + COL_HASH + " = '"
                    + hash
                    + "'";
            int count = 0;
            try {
                final SQLiteCursor cursor = (SQLiteCursor) mDb.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                        count = cursor.getInt(0);
                    }
                    cursor.close();
                }
            } catch (Throwable t) {
                // fail silently
            }
            return count > 0;
        }
        return true;
    }

    /**
     * Returns true if any record holds this URI's hash.
     */
    public synchronized boolean hasRecord(final String dataUri) {
        final String hash = MathUtil.md5(dataUri);
        final Cursor cursor = mDb.query(TABLE_NAME, new String[] {COL_HASH}, COL_HASH + " = ? ",
                new String[] {hash}, null, null, null);
        final boolean res = cursor.moveToFirst();
        cursor.close();
        return res;
    }

    public synchronized void removeRecord(final String dataUri) {

        final String hash = MathUtil.md5(dataUri);
        mDb.delete(TABLE_NAME, COL_HASH + " = ? ", new String[] {hash});

    }

}
