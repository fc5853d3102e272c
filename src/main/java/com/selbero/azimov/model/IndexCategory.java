/*
 * Reads categories from the event_type_category table: it looks up a category's name and parent by
 * serial, checks whether any category exists, and builds a listing query. getParentName chains
 * getParentSerial and getName, and treats a parent_ref of 0 as no parent. The listing query picks
 * the categories of one top filter under one parent, counts their linked event types, and can put
 * a synthetic "all" row first. It is returned as an SqlQuery or wrapped in an SqlCursorLoader.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

public class IndexCategory extends Category {

    public static final String TABLE_NAME = "event_type_category";
    private static final String TAG = "IndexCategory";

    public IndexCategory(int id) {
        // Gives the base Category this table name along with the id.
        super(TABLE_NAME, id);
    }

    @Override
    protected void do_hydrate() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Gets the name of an IndexCategory.
     *
     * @param serial
     * @return the name, or an empty string.
     */
    public static String getName(long serial) {
        return db_ascii("SELECT name FROM " + TABLE_NAME + " WHERE serial=" + serial, "");
    }

    /**
     * Gets the parent serial of an IndexCategory.
     *
     * @param serial
     * @return the parent serial of an IndexCategory or 0.
     */
    public static int getParentSerial(long serial) {
        return db_int("SELECT parent_ref FROM " + TABLE_NAME + " WHERE serial=" + serial, 0);
    }

    /**
     * Returns null when there is no parent, not the default from getName. This happens for a
     * parent_ref of 0 and for a missing row, because getParentSerial falls back to 0.
     */
    public static String getParentName(int serial) {
        int parentSerial = getParentSerial(serial);

        String parentName = null;
        if (parentSerial != 0) {
            parentName = getName(parentSerial);
        }

        return parentName;
    }

    /**
     * Returns true if there is at least one IndexCategory.
     */
    public static boolean hasCategory() {
        // The query has no filter, so this only checks that the first serial read is non-empty.
        return !TextUtils.isEmpty(Database.getDB().getString("SELECT serial FROM " + TABLE_NAME));
    }

    /**
     * The loader for the index categories, optionally with an "all" entry first.
     */
    public static SqlCursorLoader getAllIndexCategoriesCursorLoader(Context context, int topFilter, long parent, boolean showAll) {
        SqlQuery q = indexCategoriesQuery(context, topFilter, parent, showAll);

        return new SqlCursorLoader(context, q);
    }

    public static SqlQuery indexCategoriesQuery(Context context, int topFilter, long parent, boolean showAll) {
        // A parent of -1 selects top-level categories, whose parent_ref is null, 0 or empty text.
        // Any other value selects the children of that serial.
        String where = " AND (cat.parent_ref IS NULL OR cat.parent_ref=0 OR cat.parent_ref = '')";
        if (parent == -1) {
        } else {
            where = " AND cat.parent_ref=" + parent;
        }

        // The "all" row has five columns in the same order as main: _id -1, the count of every
        // event, the localized label, an empty picture url and a sort key of -1.
        String top = "SELECT -1 as _id, (SELECT COUNT(serial) FROM event), '"
                + context.getString(R.string.all) + "' as name, '', -1";

        // The LEFT JOIN keeps categories with no links, so their num_events is 0. Categories with
        // no top filter appear for every topFilter. ORDER BY 5 sorts on IFNULL(sort_order, 0), and
        // ties are ordered by name.
        String main = "SELECT cat.serial AS _id, count(links.event_type) as num_events, "
                + "cat.name, cat.picture_url, IFNULL(cat.sort_order, 0) "
                + "FROM event_type_category AS cat "
                + " LEFT JOIN event_type_event_type_category_links AS links ON cat.serial = links.event_type_category "
                + " WHERE (cat.top_filter_ref=" + topFilter + " OR cat.top_filter_ref IS NULL OR cat.top_filter_ref = '') " + where
                + " GROUP BY cat.serial ORDER BY 5 ASC, cat.name ASC";

        SqlQuery q = new SqlQuery();
        if (showAll) {
            // The trailing ORDER BY applies to the whole union, so the "all" row's -1 sorts ahead
            // of any category whose sort_order is 0 or more.
            q.sqlAppend(top + " UNION " + main);
        } else {
            q.sqlAppend(main);

        }

        return q;
    }
}
