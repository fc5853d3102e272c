/*
 * Caches event records ("pids") in the SQLite table pid and returns them as cursors filtered by
 * category, date, search text, a personal list or distance. refreshPids writes a downloaded list
 * into the table, and a row is identified by its pid together with its featured flag; the query
 * methods read those rows, and the access-timestamp methods feed getRecentPids. One shared
 * instance keeps the database handle from PersistentStorage, and many of the public methods are
 * synchronized on it. Several date filters compare time_stop as text against SQLite's current
 * time, so stored dates need SQLite's YYYY-MM-DD HH:MM:SS layout to compare correctly.
 */
package com.selbero.azimov.model.baseDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.StringUtil;

import java.util.ArrayList;

public class CachePidTable {

    private static CachePidTable instance;

    private SQLiteDatabase mDb;

    /**
     * Sort choices for the lists: colName is the column a caller orders by and displayName is the
     * label. DISTANCE maps to the latitude column, so ordering by that column alone sorts by
     * latitude; ordering by actual distance comes from getCachedPidsPerCategorySortByDistance.
     */
    public enum SORT {

        DATE("time_start", "Date"), DISTANCE("gps_lat", "Distance"), NAME("title", "Alphabetical");

        private String colName;

        private String displayName;

        private SORT(String colName, String displayName) {
           this.colName = colName;
           this.displayName = displayName;
        }

        public String getColomnName() {
            return colName;
        }

        public String getDisplayName() {
            return displayName;
        }

    }

    /**
     * Creates the shared instance lazily on the first call; later calls ignore ctx, so the
     * database comes from whichever context arrived first.
     */
    public static synchronized CachePidTable getInstance(final Context ctx) {
        if (instance == null) {
            instance = new CachePidTable(ctx);
        }
        return instance;
    }

    private CachePidTable(final Context ctx) {
        final PersistentStorage store = new PersistentStorage();
        store.open(ctx);
        mDb = store.getdb();
    }

    public static final String TABLE_NAME = "pid";

    /**
     * A new row's access_timestamp is NULL on a fresh install but 0 on a table upgraded by
     * UPDATE_v7; either value fails the > 0 test in getRecentPids.
     */
    public static final String CREATE_TABLE = "CREATE TABLE pid ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT, title TEXT, "
            + "time_start TEXT, time_stop TEXT, city TEXT, country TEXT, "
            + "gps_lat TEXT, gps_lng TEXT, picture_url TEXT, picture_thumb TEXT, "
            + "description TEXT, website TEXT, venue TEXT, active INTEGER DEFAULT(1), search TEXT, "
            + "featured INTEGER DEFAULT(0), category TEXT DEFAULT(-1), original_id TEXT, registration_link TEXT, original_code TEXT, "
            + "access_timestamp TIMESTAMP, store_link TEXT );";

    public static final String UPDATE_v5 = "ALTER TABLE pid ADD COLUMN website TEXT";

    public static final String UPDATE_v6 = "ALTER TABLE pid ADD COLUMN venue TEXT";

    public static final String UPDATE_v7 = "ALTER TABLE pid ADD COLUMN access_timestamp TIMESTAMP DEFAULT(0)";

    public static final String UPDATE_v8 = "ALTER TABLE pid ADD COLUMN store_link TEXT";

    public static final String COL_ID = "_id";

    public static final String COL_PID = "pid";

    public static final String COL_TITLE = "title";

    public static final String COL_START = "time_start";

    public static final String COL_END = "time_stop";

    public static final String COL_CITY = "city";

    public static final String COL_COUNTRY = "country";

    public static final String COL_LAT = "gps_lat";

    public static final String COL_LNG = "gps_lng";

    public static final String COL_DES = "description";

    public static final String COL_PIC = "picture_url";

    public static final String COL_THUMB = "picture_thumb";

    public static final String COL_WEBSITE = "website";

    public static final String COL_VENUE = "venue";

    public static final String COL_ACTIVE = "active";

    public static final String COL_SEARCH = "search";

    public static final String COL_FEATURED = "featured";

    public static final String COL_CAT = "category";

    public static final String COL_ORIGINAL_ID = "original_id";

    public static final String COL_ORIGINAL_CODE = "original_code";

    public static final String COL_REGISTRATION_LINK = "registration_link";

    public static final String COL_ACCESS_TIMESTAMP = "access_timestamp";

    public static final String COL_STORE_LINK = "store_link";

    /**
     * Columns returned by most queries; featured, category and access_timestamp are left out, so
     * getStringFromPid cannot read them.
     */
    private static String[] PROJECTION = {
            COL_ID, COL_PID, COL_TITLE, COL_START,
            COL_END, COL_CITY, COL_COUNTRY,
            COL_LAT, COL_LNG, COL_PIC,
            COL_THUMB, COL_DES, COL_WEBSITE,COL_VENUE,
            COL_ACTIVE, COL_SEARCH, COL_ORIGINAL_ID, COL_ORIGINAL_CODE, COL_REGISTRATION_LINK,COL_STORE_LINK
    };

    /**
     * Brings one featured type in line with a server list. Rows of that type whose pid is missing
     * from pids are deleted. Each pid is then updated in place if a row with the same pid and type
     * exists, and inserted otherwise. Rows of other types are untouched. For example, with type 1
     * and ids A and B, an existing type-1 row C is deleted, A is updated and B is inserted.
     */
    public synchronized void refreshPids(final ArrayList<Pid> pids, final int type) {
        final ArrayList<String> pidArray = new ArrayList<String>();
        for (Pid pid : pids) {
            // quotes inside ids are doubled so they stay string literals
            final String id = String.valueOf(pid.getId());
            pidArray.add("'" + id.replace("'", "''") + "'");
        }
        String idAray = "(" + StringUtil.concatBySeparator(pidArray, ",") + ")";
        String sql = "DELETE from pid WHERE featured = " + type + " AND pid NOT IN " + idAray;
        mDb.execSQL(sql);
        for (Pid pid : pids) {
            final ContentValues cv = new ContentValues();
            cv.put(COL_TITLE, pid.getTitle());
            cv.put(COL_START, pid.getStart_date());
            cv.put(COL_END, pid.getEnd_date());
            cv.put(COL_CITY, pid.getCity());
            cv.put(COL_COUNTRY, pid.getCountry());
            cv.put(COL_LAT, pid.getGps_lat());
            cv.put(COL_LNG, pid.getGps_lng());
            cv.put(COL_PIC, pid.getImage());
            cv.put(COL_THUMB, pid.getThumbImage());
            final String description = pid.getDescription();
            cv.put(COL_DES, description);
            cv.put(COL_WEBSITE, pid.getWebsite());
            cv.put(COL_VENUE, pid.getVenue());
            cv.put(COL_ACTIVE, pid.getActive());
            cv.put(COL_ORIGINAL_ID, pid.getOriginalId());
            cv.put(COL_ORIGINAL_CODE, pid.getOriginal_code());
            cv.put(COL_REGISTRATION_LINK, pid.getRegistration_link());
            cv.put(COL_STORE_LINK, pid.getStore_link());
            cv.put(COL_CAT, pid.getCategory());
            // pid and featured are written only on insert, because the update's WHERE clause
            // already matches both.
            if (this.pidExists(pid.getId(), type)) {
                mDb.update(TABLE_NAME, cv, COL_PID + "=? AND " + COL_FEATURED + " =?",
                        new String[] { pid.getId(), String.valueOf(type) });
            } else {
                cv.put(COL_PID, pid.getId());
                cv.put(COL_FEATURED, type);
                mDb.insert(TABLE_NAME, null, cv);
            }
        }
    }

    /**
     * Returns true when at least one row matches the pid and the type. Any error during the query
     * is swallowed and reported as false, which makes refreshPids insert a new row.
     */
    public boolean pidExists(final String pidId, int type) {
        try {
            final Cursor cursor = mDb.query(TABLE_NAME, new String[] {
                    COL_ID
            }, COL_PID + "=? AND " + COL_FEATURED + "=?", new String[] {
                    pidId, String.valueOf(type)
            },
                    null, null, null);
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }

        } catch (Throwable t) {

        }
        return false;
    }

    /**
     * Builds a loader for search. A non-empty filter matches title or city as a substring. An
     * empty or blank filter uses 0=1, so no rows come back. Results are ordered by start time.
     * filter must not be null, since trim is called on it.
     */
    public SqlCursorLoader pidCursorLoader(final Context ctx, String filter) {

        filter = filter.trim();

        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(filter)) {
            selection = "( " + COL_TITLE + " LIKE ? OR " + COL_CITY + " LIKE ? )";
            selectionArgs = new String[] {
                    "%" + filter + "%", "%" + filter + "%"
            };
        } else {
            selection = "0=1";
            selectionArgs = null;
        }

        //limit by end date
        int limit = ctx.getResources().getInteger(R.integer.CONFIG_multievent_main_show_x_days_in_past);
        if (limit > 0) {

            //My Events are kept regardless of their date
            final PrefsGlobal prefs = PrefsGlobal.getInstance(ctx);
            String ids = prefs.get("PREF_CACHE_MY_EVENTS", "()");
            // With a positive config value, a row is kept if it ended within that many days or if
            // its original_id is in the stored My Events list, a parenthesized literal that
            // defaults to (). GROUP BY pid is appended to the selection text so duplicate pids
            // collapse to one row; with a limit of 0 or below, no grouping is added. Example: a
            // limit of 3 keeps rows whose time_stop is later than now minus 3 days.
            selection += " AND (" + COL_END + " > DATETIME('NOW', '-"+limit+" DAYS') OR " + COL_ORIGINAL_ID + " IN " + ids + ") GROUP BY "+COL_PID;
        }

        //todo cleaner solution than group rows.
        return  new SqlCursorLoader(
                ctx,
                mDb,
                true,
                TABLE_NAME,
                PROJECTION,
                selection,
                selectionArgs,
                COL_START,
                null
        );
    }

    /**
     * Returns rows of one featured type ordered by start time, one per pid through GROUP BY. With
     * a positive day limit, rows that ended more than that many days ago are dropped.
     */
    public synchronized Cursor getCachedPidsAllCategories(final Context ctx, int type) {

        String selection = COL_FEATURED + "=?";

        int limit = ctx.getResources().getInteger(R.integer.CONFIG_multievent_main_show_x_days_in_past);
        if (limit > 0) {
            selection+= " AND " + COL_END + " > DATETIME('NOW', '-"+limit+" DAYS')";
        }

        return mDb.query(TABLE_NAME, PROJECTION,
                selection, new String[] {
                    String.valueOf(type)
        }, COL_PID,
                null, COL_START);
    }

    /**
     * Returns rows whose end time is still in the future, one per pid; a categoryId of -1 means
     * every category. sort is passed straight through as the ORDER BY clause.
     */
    public synchronized Cursor getCachedPidsPerCategoryUpcoming(final int categoryId,String sort) {
        if (categoryId == -1) {
            return mDb.query(true, TABLE_NAME, PROJECTION,
                    COL_END+" > CURRENT_TIMESTAMP ",
                    null,
                    COL_PID,
                    null,
                    sort, null);
        }
        else
        {
            return mDb.query(true, TABLE_NAME, PROJECTION,
                    COL_CAT + "=?  AND "+ COL_END+" > CURRENT_TIMESTAMP ", new String[] {
                            String.valueOf(categoryId)
                    },
                    COL_PID,
                    null,
                    sort,null);
        }
    }

    /**
     * Works like the upcoming query but for rows that have already ended. sort must be a bare
     * column expression, because COLLATE NOCASE DESC is appended to it, which gives a descending,
     * case-insensitive order.
     */
    public synchronized Cursor getCachedPidsPerCategoryPrevious(final int categoryId,String sort) {
        if (categoryId == -1){
            return mDb.query(true, TABLE_NAME, PROJECTION,
                    COL_END+" < CURRENT_TIMESTAMP ",
                    null,
                    COL_PID,
                    null,
                   sort + " COLLATE NOCASE DESC", null);
        }
        else {
            return mDb.query(true, TABLE_NAME, PROJECTION,
                    COL_CAT + "=?  AND "+ COL_END+" < CURRENT_TIMESTAMP ", new String[] {
                            String.valueOf(categoryId)
                    },
                    COL_PID,
                    null,
                    sort + " COLLATE NOCASE DESC",null);
        }
    }
    /**
     * Returns one row per pid for a category, or for all categories when categoryId is -1, with no
     * date filter.
     */
    public synchronized Cursor getCachedPidsPerCategory(final int categoryId,String sort) {
        if (categoryId == -1) {
            return mDb.query(true, TABLE_NAME, PROJECTION, null,
                    null,
                    COL_PID,
                    null,
                    sort, null);
        } else {
            return mDb.query(true, TABLE_NAME, PROJECTION,
                    COL_CAT + "=? ", new String[] {
                            String.valueOf(categoryId)
                    },
                    COL_PID,
                    null,
                    sort, null);
        }
    }

    /**
     * Orders rows by an approximate squared distance from the last known location, and returns
     * null when no location is available. The value is dLat² + dLng²·cos²(lat) in squared degrees
     * and is used only for ranking. At latitude 60°, kx is 0.25, so a 1° longitude gap adds 0.25
     * while a 1° latitude gap adds 1.
     */
    public synchronized Cursor getCachedPidsPerCategorySortByDistance(Context context, final int categoryId) {

        Cursor theCursor = null;

        final AzimovLocationManager locationManager = AzimovLocationManager.getInstance(context);
        final Location lastLoc = locationManager.getLastLocation();
        if (lastLoc == null) {
            return theCursor;
        }
        final double originLatitude = lastLoc.getLatitude();
        final double originLongitude = lastLoc.getLongitude();

        final double kx = Math.pow(Math.cos(Math.toRadians(originLatitude)), 2);

        String query = "SELECT *,  ( " + originLatitude + " - " + COL_LAT + ") * ( " + originLatitude + " - " + COL_LAT
                + ") + ( " + originLongitude
                + " - " + COL_LNG + ") * ( " + originLongitude + " - " + COL_LNG + ") * " + kx + " AS distance FROM " + TABLE_NAME;
        // Any negative categoryId skips the category filter, so -1 means all categories here too.
        if (categoryId >= 0) {
            query += " WHERE " + COL_CAT + " = " + categoryId;
        }
        query += " GROUP BY " + COL_PID + " ORDER BY distance, " + COL_TITLE + " ASC";

        theCursor = mDb.rawQuery(query, null);
        return theCursor;
    }

    /**
     * ids is spliced into the SQL as a parenthesized list such as ('12','34') and matched against
     * original_id; one row is returned per pid.
     */
    public synchronized Cursor getCachedMyPids(final String ids, String sort) {
        return mDb.query(true, TABLE_NAME, PROJECTION, COL_ORIGINAL_ID + " IN " + ids, null,
                COL_PID, null, sort, null);
    }

    /**
     * Returns the getCachedMyPids rows that start after now; getCachedMyPidsThen returns those
     * that start before now, so a row starting exactly now appears in neither.
     */
    public synchronized Cursor getCachedMyPidsLater(final String ids,String sort) {
        return mDb.query(true, TABLE_NAME, PROJECTION, COL_ORIGINAL_ID + " IN " + ids + " AND " + COL_START + " > DATETIME('now')", null,
                COL_PID, null, sort, null);
    }

    public synchronized Cursor getCachedMyPidsThen(final String ids,String sort) {
        return mDb.query(true, TABLE_NAME, PROJECTION, COL_ORIGINAL_ID + " IN " + ids + " AND " + COL_START + " < DATETIME('now')", null,
                COL_PID, null, sort, null);
    }

    /**
     * Lists the rows opened at least once, most recent access first; rows whose access_timestamp
     * is 0 or NULL are excluded.
     */
    public synchronized Cursor getRecentPids() {
        return mDb.query(true, TABLE_NAME, PROJECTION,
                COL_ACCESS_TIMESTAMP + "> 0", null,
                        COL_PID, null, "" + COL_ACCESS_TIMESTAMP + " DESC ", null);
    }

    /**
     * Stamps every row with this pid, whatever its featured type, so the pid moves to the top of
     * getRecentPids.
     */
    public synchronized void updatePidAccessTime(String pidId) {
        String sql = "update pid set access_timestamp = CURRENT_TIMESTAMP where pid = ?";
        mDb.execSQL(sql, new String[] {
                pidId
        });
    }

    /**
     * Setting 0 rather than deleting drops the pid from the recent list while keeping the row.
     */
    public synchronized void removePidAccessTime(String pidId) {
        String sql = "update pid set access_timestamp = 0 where pid = ?";
        mDb.execSQL(sql, new String[] {
                pidId
        });
    }

    /**
     * Empties the whole table, across all featured types.
     */
    public void detelePids() {
        mDb.delete(TABLE_NAME, null, null);
    }

    /**
     * Looks up the original code for the pid that Model returns for this context.
     */
    public String getOriginalCodeFromPidFromPrefs(Context ctx) {
        final String prefPid = Model.getPid(ctx);
        return getOriginalCodeFromPid(prefPid);
    }

    public String getOriginalCodeFromPid(final String pid) {
        return getStringFromPid(pid, COL_ORIGINAL_CODE);
    }

    public String getOriginalIdFromPid(final String pid) {
        return getStringFromPid(pid, COL_ORIGINAL_ID);
    }

    public String getRegistrationLinkFromPid(final String pid) {
        return getStringFromPid(pid, COL_REGISTRATION_LINK);
    }

    /**
     * Reads column col from the first row with this pid, or returns null when there is none. col
     * must be one of PROJECTION, or getColumnIndexOrThrow throws.
     */
    public String getStringFromPid(final String pid, String col) {

        final Cursor cursor = mDb.query(TABLE_NAME, PROJECTION, COL_PID + "=?", new String[] {
                pid
        },
                null, null, null);
        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndexOrThrow(col));
        }
        cursor.close();
        return result;
    }

    /**
     * Returns true when a row for this pid exists with featured = 1.
     */
    public boolean isFeatured(final String pid) {
        final Cursor cursor = mDb.query(TABLE_NAME, PROJECTION, COL_PID + "=? AND " + COL_FEATURED + " =1 ", new String[] {
                pid
        },
                null, null, null);

        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }
}
