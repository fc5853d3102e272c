/*
 * Reads the data_extensions table into cursors: one listing a key's groups with row counts, one
 * listing a key's rows, optionally limited to one group. The returned cursors are left open for
 * the caller.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;

public class DataExtension {
    /** Database Table **/
    public static final String TABLE_NAME = "data_extensions";

    public static final String ALL = "All";

    public static final String DATA_EXTENSION_KEY_MUSIC = "music";
    public static final String DATA_EXTENSION_KEY_VIDEO = "videos";
    public static final String DATA_EXTENSION_KEY_DESCRIPTION = "description";

    public static Cursor getGroupsByKeyCursor(Context context, String key){
        // The first select adds a synthetic "All" row with the total count and sort_order 0.
        // Groups with a null sort_order get 1. The ORDER BY sorts the whole union, so "All" comes
        // first unless a group's sort_order is 0 or less.
        String query = "SELECT 'All' AS _id, count(serial), 0 AS sort_order FROM "+TABLE_NAME+" WHERE key = ?";
        query += " UNION SELECT grouping AS _id, count(serial), ifnull(sort_order,1) FROM "+TABLE_NAME+" WHERE key = ? GROUP BY grouping ORDER BY sort_order";
        Cursor c = Database
                .getDB(context).query(query, new String[]{key,key});

        return c;
    }

    public static Cursor getDataExtensionsInGroupCursor(Context context, String key, String grouping) {
        // sort_order is aliased as _id, giving the cursor the _id column that CursorAdapter
        // requires.
        String query = "SELECT sort_order as _id, value, title, subtitle, link, picture_url, table_name, serial_ref FROM "+TABLE_NAME+" WHERE key = ?";

        String[] params;
        // Passing "All" returns every row for the key. grouping must not be null.
        if (grouping.equals(ALL)) {
            params = new String[]{key};
        } else {
            query += " AND grouping = ?";
            params = new String[] {key, grouping};
        }

        query += " ORDER BY sort_order";

        Cursor c = Database
                .getDB(context).query(query, params);

        return c;
    }
}
