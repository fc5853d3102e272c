package com.selbero.azimov.model;

import android.database.Cursor;

import com.selbero.azimov.model.baseDb.CachePidCategoryTable;

/**
 * A category of the multi-event catalog, read from a pid_category row.
 */
public class MultiEventCategory {

    private int mId;
    private String mTitle;
    private String mThumbImage;

    public MultiEventCategory(Cursor c) {
        mId = c.getInt(c.getColumnIndexOrThrow(CachePidCategoryTable.COL_CAT_ID));
        mTitle = c.getString(c.getColumnIndexOrThrow(CachePidCategoryTable.COL_TITLE));
        mThumbImage = c.getString(c.getColumnIndexOrThrow(CachePidCategoryTable.COL_THUMB));
    }

    /**
     * The catalog's category id (cat_id), as stored in pid.category.
     */
    public int getId() {
        return mId;
    }

    public String getThumbImage() {
        return mThumbImage;
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
