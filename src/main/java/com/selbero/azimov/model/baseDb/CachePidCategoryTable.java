/*
 * Reads and writes the catalog's category rows through one shared database handle. Callers can
 * replace the data with deleteCategories followed by addCategories, and read it back with
 * getCachedCategories or look up one title by id. All methods are synchronized on the single
 * instance.
 */
package com.selbero.azimov.model.baseDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selbero.azimov.model.PersistentStorage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared access to the pid_category table: the categories of the multi-event catalog.
 */
public class CachePidCategoryTable {

    /**
     * Created on first use with the context of that first call. Later contexts are ignored.
     */
    private static CachePidCategoryTable instance;

    private SQLiteDatabase mDb;

    public static synchronized CachePidCategoryTable getInstance(final Context ctx) {
        if (instance == null) {
            instance = new CachePidCategoryTable(ctx);
        }
        return instance;
    }

    /**
     * Opens PersistentStorage and keeps its database for the life of the instance. Nothing here
     * closes it.
     */
    private CachePidCategoryTable(final Context ctx) {
        final PersistentStorage store = new PersistentStorage();
        store.open(ctx);
        mDb = store.getdb();
    }

    public static final String TABLE_NAME = "pid_category";

    public static final String COL_ID = "_id";

    public static final String COL_CAT_ID = "cat_id";

    public static final String COL_TITLE = "title";

    public static final String COL_COUNT = "count";

    public static final String COL_THUMB = "thumb_image";

    /**
     * Removes every row, not only those of one category.
     */
    public synchronized void deleteCategories() {
        mDb.delete(TABLE_NAME, null, null);
    }

    /**
     * Each entry is a category object {id, title, count, thumb_image}. A null array adds nothing,
     * and entries that fail to read are skipped.
     */
    public synchronized void addCategories(final JSONArray categories) {
        if (categories == null) {
            return;
        }
        // Rows are appended without a duplicate check, so adding the same id twice gives two rows.
        for (int i = 0; i < categories.length(); i++) {
            final JSONObject o = categories.optJSONObject(i);
            // An entry with no "id" is skipped. A non-object entry, where optJSONObject returns
            // null, is skipped too.
            if (o == null || !o.has("id")) {
                continue;
            }
            final ContentValues cv = new ContentValues();
            // optInt gives 0 when id, or count below, is not a number. A missing title becomes "".
            cv.put(COL_CAT_ID, o.optInt("id"));
            cv.put(COL_TITLE, o.optString("title"));
            cv.put(COL_COUNT, o.optInt("count"));
            // A missing or JSON-null thumb_image leaves the column unset, so it reads back as
            // NULL.
            if (!o.isNull("thumb_image")) {
                cv.put(COL_THUMB, o.optString("thumb_image"));
            }
            mDb.insert(TABLE_NAME, null, cv);
        }
    }

    public synchronized Cursor getCachedCategories() {
        // Sorted by _id, so categories come back in insertion order. The caller must close the
        // cursor.
        return mDb.query(TABLE_NAME, null, null, null, null, null, COL_ID);
    }

    /**
     * Returns null when no category has this id.
     */
    public synchronized String getCategoryNameById(final int categoryId) {
        final Cursor cursor = mDb.query(TABLE_NAME, new String[] {
                COL_TITLE
        }, COL_CAT_ID + "=?", new String[] {
                String.valueOf(categoryId)
        }, null, null, null);
        String result = null;
        // Only the first matching row's title is returned.
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }
}
