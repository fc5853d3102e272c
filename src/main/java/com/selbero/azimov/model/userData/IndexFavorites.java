package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.UrbanAirship;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.Date;
import java.util.List;

/**
 * Stores each user's favorite indexes. COL_ACTIVE holds the favorite degree: 0 means removed, 1 or
 * more means favorite. Removed rows are kept so that their state can be synchronised.
 */
public class IndexFavorites extends UserDataBase {

    private static final String TAG = IndexFavorites.class.getSimpleName();

    /**
     * Tables
     */
    public static final String TABLE_NAME = "IndexFavorites";
    /**
     * The columns
     */
    public static final String COL_ID = "_id";
    public static final String COL_SERIAL = "serial";
    public static final String COL_PID = "pid";
    public static final String COL_NAME = "name";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_ACTIVE = "active";
    public static final String COL_SYNCHRONISED = "synchronised";

    /**
     * Create the favorites table
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_SERIAL + " INTEGER, "
            + COL_PID + " TEXT, "
            + COL_NAME + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COL_ACTIVE + " INTEGER DEFAULT(1), "
            + COL_SYNCHRONISED + " INTEGER DEFAULT(0) "
            + ");";

    /**
     * Update version
     */
    public static final String UPDATE_v6b = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN synchronised INTEGER DEFAULT(0)";

    /**
     * Return all rows
     */
    public static Cursor getAllCursor(Context context) {
        // Returns every row for the current pid, including deactivated and already-synchronised
        // rows.
        return getDb(context).query(
                TABLE_NAME,
                new String[]{COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE, COL_SYNCHRONISED},
                COL_PID + " = ?",
                new String[]{Model.getPid(context)},
                null,
                null,
                null
        );
    }

    /**
     * Return whether or not an index is favorite
     */
    public static boolean isFavorite(Context context, int indexSerial) {
        // Any degree of 1 or more counts as favorite. Deactivated rows (0) still exist but do not
        // match.
        Cursor cursor = getDb(context).query(
                TABLE_NAME, new String[]{COL_SERIAL},
                COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " >= 1",
                new String[]{Integer.toString(indexSerial), Model.getPid(context)},
                null,
                null,
                null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Return the favorite status, or 0 if no active favorite is found
     */
    public static int getFavoriteStatus(Context context, int indexSerial) {
        // Returns 0 both when there is no row and when the row is deactivated.
        Cursor cursor = getDb(context).query(
                TABLE_NAME, new String[]{COL_ACTIVE}, COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " >= 1",
                new String[]{Integer.toString(indexSerial), Model.getPid(context)},
                null,
                null,
                null);
        int status = 0;
        if (cursor.moveToFirst()) {
            status = cursor.getInt(0);
        }
        cursor.close();
        return status;
    }

    /**
     * Return the active state for an index
     *
     * @return -1 if no active state can be fetched, otherwise the stored active value
     */
    public static int getIndexActiveState(Context context, int indexSerial) {
        Cursor cursor = getDb(context).query(
                TABLE_NAME, new String[]{COL_ACTIVE},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{Integer.toString(indexSerial), Model.getPid(context)},
                null,
                null,
                null);

        // fetch the active state
        int active = -1;
        // If several rows match, the loop keeps the last one. -1 means there is no row at all,
        // while 0 means a deactivated row exists.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                active = cursor.getInt(0);
            }
            cursor.close();
        }

        return active;
    }

    /**
     * Return the time stamp corresponding to an index.
     */
    public static String getTimeStamp(Context context, int indexSerial) {
        Cursor cursor = getDb(context).query(
                TABLE_NAME,
                new String[]{IndexFavorites.COL_TIMESTAMP},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{Integer.toString(indexSerial), Model.getPid(context)},
                null,
                null,
                null
        );
        // fetch the timestamp
        String timestamp = "";
        // Returns "" when there is no row; if several rows match, the last one wins.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                timestamp = cursor.getString(0);
            }
            cursor.close();
        }
        return timestamp;
    }

    /**
     * Add an index to favorites as active and unsynchronised
     */
    public static void addIndex(Context context, Index index) {
        // Defaults: unsynchronised so the change is uploaded, and active degree 1.
        addIndex(context, index, 0, 1, null);
    }

    /**
     * Add an index to favorites
     *
     * @param synchronised sets the DB value of the "synchronised" column
     * @param active       set the DB value of the "active" column
     * @param timestamp    optional custom timestamp (e.g. from web sync)
     */
    public static void addIndex(Context context, Index index, int synchronised, int active, String timestamp) {
        ContentValues values;
        // prepare insert query
        int serial = index.serial();
        String serialString = String.valueOf(serial);
        values = new ContentValues();
        values.put(COL_SYNCHRONISED, synchronised);
        values.put(COL_ACTIVE, active);

        // prepare update query
        int fav = getIndexActiveState(context, index.serial());
        // No row yet, so insert. The timestamp argument is ignored here and the column default
        // CURRENT_TIMESTAMP applies. The tag is registered only for new rows created locally
        // (synchronised 0), not for rows from sync or rows that are reactivated.
        if (fav == -1) {
            // Register the index tag with UrbanAirship.
            if(synchronised == 0)
            {
                UrbanAirship.addIndexTag(context, index);
            }

            // The serial is passed as a string; the column's INTEGER affinity stores it as a
            // number.
            values.put(COL_SERIAL, serialString);
            values.put(COL_PID, Model.getPid(context));
            values.put(COL_NAME, index.name());
            getDb(context).insert(TABLE_NAME, null, values);
        }
        else {
            // For an existing row, the timestamp is the given one or the current UTC time. The
            // name is not refreshed.
            values.put(COL_TIMESTAMP, timestamp == null ?
                    DateUtil.getDatetimeAsUtcIsoString(new Date()) : timestamp);
            getDb(context).update(
                    TABLE_NAME,
                    values,
                    COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                    new String[]{serialString, Model.getPid(context)}
            );
        }
    }

    /**
     * Deactivate an index from favorites
     */
    public static void deactivateIndex(Context context, Index index) {
        ContentValues values = new ContentValues();
        // The row is kept with active 0 rather than deleted, so getUnSynchronised can report the
        // removal.
        values.put(COL_ACTIVE, "0");
        values.put(COL_SYNCHRONISED, "0");
        values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));
        getDb(context).update(
                TABLE_NAME,
                values,
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(index.serial()), Model.getPid(context)}
        );
    }

    /**
     * Invert the favorite state of an index: deactivated if favorite, added otherwise
     *
     * @return if the index is added then returns <code>true</code> otherwise returns <code>false</code>
     * @deprecated This method only deals with binary status
     * and must be replaced by status value manipulation that can handle more than two categories
     */
    @Deprecated
    public static boolean invertIndexFavorite(Context context, Index index) {
        // check if favorite, then update
        boolean isAdd;
        // isFavorite accepts any degree of 1 or more, so a degree-2 favorite is deactivated here
        // as well.
        if (isFavorite(context, index.serial())) {
            deactivateIndex(context, index);
            isAdd = false;
        }
        else {
            addIndex(context, index);
            isAdd = true;
        }
        return isAdd;
    }

    /**
     * Change the status from the current one to the next (cycle) status depending
     * on the maximum number of status
     *
     * @param context       to get the cursor database
     * @param index         the index to be updated
     * @param currentStatus the current Status for the object
     * @return the new status
     * @see UserData#getMaxFavoriteDegree()
     */
    public static int moveToNextStatus(Context context, Index index, int currentStatus) {
        // get the new status
        int nbStatus = UserData.getMaxFavoriteDegree();
        // Cycles through the degrees. For example, with nbStatus 3 the order is 0→1→2→0. nbStatus
        // 0 throws ArithmeticException, and nbStatus 1 always gives 0.
        int nextStatus = (currentStatus + 1) % nbStatus;

        // update db
        if (nextStatus == 0) {
            deactivateIndex(context, index);
        }
        else if (nextStatus == 1) {
            // Degree 1 goes through addIndex so that a missing row is inserted. Higher degrees use
            // updateStatus, which only updates an existing row; that row exists because degree 1
            // comes first in the cycle.
            addIndex(context, index);
        }
        else {
            updateStatus(context, index, nextStatus);
        }

        // return the new status
        return nextStatus;
    }

    /**
     * Update the status for an index.
     */
    public static void updateStatus(Context context, Index index, int status) {
        // Update only: nothing is written if the index has no row yet.
        ContentValues values = new ContentValues();
        values.put(COL_ACTIVE, status);
        values.put(COL_SYNCHRONISED, "0");
        values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));
        getDb(context).update(
                TABLE_NAME,
                values,
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(index.serial()), Model.getPid(context)}
        );
    }

    /**
     * Returns the serials of all active favorite indexes as a CSV string
     */
    public static String getActiveIndexesSerialCSV(Context context) {
        return UserData.getActiveSerialCSV(
                context,
                TABLE_NAME,
                COL_SERIAL,
                COL_PID,
                COL_ACTIVE);
    }

    /**
     * Get the cursor loader for the active favorite indexes
     */
    public static SqlCursorLoader getIndexesCursorLoader(Context context) {
        return getIndexesCursorLoader(context, getActiveIndexesSerialCSV(context));
    }

    /**
     * Get the cursor loader for the active favorite indexes filtered by categories
     *
     * @param categories the types of display we are looking for
     */
    public static SqlCursorLoader getIndexesCursorLoader(Context context, String[] categories) {
        return getIndexesForTypesCursorLoader(context, getActiveIndexesSerialCSV(context), categories);
    }

    /**
     * Get the cursor loader for specific index serials, with no display types
     *
     * @param indexSerialsIN the indexes to load
     */
    public static SqlCursorLoader getIndexesCursorLoader(Context context, String indexSerialsIN) {
        return getIndexesCursorLoader(context, indexSerialsIN, new String[0]);
    }

    /**
     * Get the cursor loader for the indexes table filtered by categories and specific index serials
     *
     * @param indexSerialsIN the indexes to load
     * @param categories     the types of display we are looking for
     */
    public static SqlCursorLoader getIndexesCursorLoader(
            Context context,
            String indexSerialsIN,
            String[] categories) {
        // indexSerialsIN and categories are spliced into the SQL unescaped. Callers must pass a
        // comma-separated list of numeric serials and category names that contain no quotes.
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT DISTINCT " + Index.PROJECTION_INDEX.columnsSql() + " FROM event_type");
        sql.sqlAppend(" LEFT JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type");
        sql.sqlAppend(" LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category");
        sql.sqlAppend(" WHERE event_type.serial IN (" + indexSerialsIN + ") ");
        if (categories.length > 0) {
            sql.sqlAppend(" AND event_type.details_display_type IN ('" + TextUtils.join("','", categories) + "')");
        }
        // GROUP BY collapses the rows produced by several category links into one per index.
        // SQLite chooses which link's group_name is used for ordering.
        sql.sqlAppend(" GROUP BY event_type.serial");
        sql.sqlAppend(" ORDER BY event_type_event_type_category_links.group_name, event_type_category.sort_order, event_type_category.name, event_type.sort_order, event_type.name_index COLLATE NOCASE, event_type.name COLLATE NOCASE");
        return new SqlCursorLoader(context, sql);
    }

    /**
     * Get the cursor loader for the indexes table filtered by categories and specific index serials
     *
     * @param indexSerialsIN the indexes to load
     * @param categories     the types of display we are looking for
     */
    public static SqlCursorLoader getIndexesForTypesCursorLoader(
            Context context,
            String indexSerialsIN,
            String[] categories) {
        // Builds the same SQL as getIndexesCursorLoader(Context, String, String[]) when categories
        // is not empty; a change to one has to be repeated in the other.
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT DISTINCT " + Index.PROJECTION_INDEX.columnsSql() + " FROM event_type");
        sql.sqlAppend(" LEFT JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type");
        sql.sqlAppend(" LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category");
        sql.sqlAppend(" WHERE event_type.serial IN (" + indexSerialsIN + ") ");
        sql.sqlAppend(" AND event_type.details_display_type IN ('" + TextUtils.join("','", categories) + "')");
        sql.sqlAppend(" GROUP BY event_type.serial");
        sql.sqlAppend(" ORDER BY event_type_event_type_category_links.group_name, event_type_category.sort_order, event_type_category.name, event_type.sort_order, event_type.name_index COLLATE NOCASE, event_type.name COLLATE NOCASE");
        return new SqlCursorLoader(context, sql);
    }

    /**
     * Get all unsynchronised index add/removes.
     */
    public static Cursor getUnSynchronised(Context context) {
        // Returns additions and removals alike. COL_ID is returned for later use with
        // setSynchronised.
        return getDb(context).query(
                TABLE_NAME,
                new String[]{COL_ID, COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE},
                COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
                new String[]{Model.getPid(context)},
                null,
                null,
                null
        );
    }

    /**
     * Get all unsynchronised index add/removes for an active status.
     */
    public static Cursor getUnSynchronised(Context context, boolean active) {
        // true matches only degree 1, not higher degrees; false matches deactivated rows.
        return getDb(context).query(
                TABLE_NAME,
                new String[]{COL_ID, COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE},
                COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0 AND " + COL_ACTIVE + " = ?",
                new String[]{Model.getPid(context), active ? "1":"0"},
                null,
                null,
                null
        );
    }

    /**
     * Set indexes as being synchronised
     */
    public static void setSynchronised(Context context, List<Integer> ids) {
        // ids must be the _id values returned by getUnSynchronised. They are joined into an IN
        // list and further restricted to the current pid.
        ContentValues values = new ContentValues();
        values.put(COL_SYNCHRONISED, 1);
        getDb(context).update(
                TABLE_NAME,
                values,
                COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + COL_PID + " = ?",
                new String[]{Model.getPid(context)}
        );
    }

}
