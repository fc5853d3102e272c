/*
 * Represents one category row in a table chosen by the caller. Reading the row's fields happens
 * lazily through a query that is built on first use and reused for later reloads. Static helpers
 * read a name or a parent by serial, and the instance methods walk the parent_ref links to test
 * for children or collect leaf categories.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;

import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.HashSet;
import java.util.Set;

public class Category extends DataObject {

    public static String TAG = "Category";
    public static String KEY_SERIAL = "com.selbero.azimov.model.Category.KEY_SERIAL";
    /**
     * Built per instance on first hydration, because the SQL embeds this object's table name.
     */
    private DataObject.RowQuery HYDRATE_QUERY;
    private int mCategoryFilterRef;
    private String mSortOrder;
    private int mTopFilterRef;
    private String mTableName;

    @Deprecated
    public Category(String tableName, int serial) {
        super(serial);
        mTableName = tableName;
    }

    public Category(String tableName, long serial) {
        super(serial);
        mTableName = tableName;
    }

    public String getTableName() {
        return mTableName;
    }

    @Override
    protected void do_hydrate() {

        if (HYDRATE_QUERY == null) {
            initQuery();
        }

        HYDRATE_QUERY.run(this);
    }

    protected void initQuery() {
        // The column order here must match the order the cursor is read in onRow, where cnum
        // advances by one per column.
        HYDRATE_QUERY = new RowQuery("SELECT name, picture_url,"
                + "  sort_order, top_filter_ref "
                + " FROM " + mTableName + " WHERE serial = ?1") {
            @Override
            protected String signature(DataObject obj) {
                StringBuffer sb = new StringBuffer();
                sb.append("hydrate( ").append(obj.serial()).append(" )");
                return sb.toString();
            }

            @Override
            protected void onRow(DataObject obj, Cursor c) throws SQLException {

                Category cat = (Category) obj;

                int cnum = 0;

                cat.mName = SqliteDB.utf8(c, cnum++);
                // An empty name is stored as null, so callers only need to check one "no name"
                // value.
                if(cat.mName!=null && cat.mName.equals("")){
                    cat.mName=null;
                }
                cat.mPicture_url = SqliteDB.string(c, cnum++, null);
                cat.mSortOrder = SqliteDB.string(c, cnum++, null);
                cat.mTopFilterRef = SqliteDB.safe_int(c, cnum++);
                reset();
            }

        };
    }

    public static String getName(String tableName, long serial){
        return db_ascii("SELECT name FROM "+tableName+" WHERE serial="+serial, "");
    }

    /**
     * Get the serial of the parent of a category
     * @param tableName Table name for the category
     * @param serial The category serial
     * @return The parent category serial, 0 if none found
     */
    public static long getParentSerial(String tableName, long serial) {
        return db_int("SELECT parent_ref FROM "+tableName+" WHERE serial="+serial, 0);
    }

    /**
     * COUNT(*) returns a single row, so the loop runs once. On any error it logs and returns
     * false.
     */
    public boolean hasChildren(Context context) {
        boolean hasChildren = false;

        try {
            SQLiteCursor c = (SQLiteCursor) Database.getDB(context).query(
                    "SELECT COUNT(*) FROM " + getTableName() + " WHERE " +
                            "parent_ref=" + serial());

            while (c.moveToNext()) {
                if (c.getInt(0) > 0) {
                    hasChildren = true;
                } else {
                    hasChildren = false;
                }
            }
            c.close();
        } catch (Throwable t) {
            Logger.e(TAG + ".hasChildren( " + serial() + " )", t);
        }

        return hasChildren;
    }

    /**
     * Collects serials of children or grandchildren that are not the parent of any row. For the
     * tree 1→2→3 and 1→4, serial 1 gives {3, 4}; 2 is excluded because it is the parent of 3. Rows
     * three or more levels down are never reached, so for 1→2→3→5 the 3 is dropped and the 5 is
     * not found. An error returns whatever was collected so far.
     */
    public Set<Long> getLeavesCategories(Context context){
        Set<Long> leaves = new HashSet<>();
        try {
            SqlQuery sqlQuery = new SqlQuery();
            sqlQuery.sqlAppend("SELECT ec.serial FROM " + getTableName()+" ec WHERE (" +
                    "   ec.parent_ref = ? " +
                    "   OR ec.parent_ref IN (SELECT serial FROM " + getTableName() + " WHERE parent_ref = ?) " +
                    ") AND ec.serial NOT IN (SELECT parent_ref FROM " + getTableName() + ")");

            // The same serial is bound twice, once for each ? placeholder.
            String categorySerialString = Integer.toString(serial());
            sqlQuery.sqlArgsAppend(categorySerialString);
            sqlQuery.sqlArgsAppend(categorySerialString);
            SQLiteCursor c = (SQLiteCursor) Database.getDB(context).query(sqlQuery);
            if(c!=null) {
                while (c.moveToNext()) {
                    leaves.add(c.getLong(0));
                }
                c.close();
            }
        } catch (Throwable t) {
            Logger.e(TAG + ".getLeavesCategories()", t);
        }

        return leaves;
    }

}
