/*
 * Base for records kept in the local user database instead of the main model. Column reads look up
 * the row whose _id equals the object's serial, going through the shared UserData database with
 * the application context. Query is a small builder that collects the parts of a query and passes
 * them to SQLiteDatabase.query. Subclasses supply the table name, because this base returns null
 * and does no hydration.
 */
package com.selbero.azimov.model.userData;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.SqliteDB;

public abstract class UserDataBase extends DataObject {

    /**
     * Returns null here, so subclasses must override it before getString or getInt can target a
     * real table.
     */
    @Override
    public String getTableName() {
        return null;
    }

    /**
     * No need for hydrate
     */
    @Override
    protected void do_hydrate() {

    }

    protected UserDataBase() {

    }

    protected UserDataBase(long serial) {
        super(serial);
    }

    /**
     * Shares the UserData singleton's writable database instead of opening a new one.
     */
    public static SQLiteDatabase getDb(Context context) {
        return UserData.getInstance(context).getdb();
    }

    @Override
    public String getString(String column, String defaultValue) {
        // Uses the application context rather than a caller's, so reads do not depend on an
        // Activity; the serial is matched against _id, so serial() must be the row's primary key.
        SqliteDB sqliteDB = new SqliteDB(getDb(Controller.getInstance().getApplicationContext()));

        return sqliteDB.getString(getTableName(),
                                  column,
                                  " _id = ?",
                                  new String[]{ String.valueOf(serial()) }, null, null, null, defaultValue);
    }

    @Override
    public Integer getInt(String column, Integer defaultValue) {
        SqliteDB sqliteDB = new SqliteDB(getDb(Controller.getInstance().getApplicationContext()));

        return sqliteDB.getInt(getTableName(),
                               column,
                               "_id = ?",
                               new String[]{ String.valueOf(serial()) }, null, null, null, defaultValue);
    }

    /**
     * Parts that are never set stay null, and SQLiteDatabase.query treats null as no clause; a
     * null select returns all columns.
     */
    public static class Query {
        private String mTableName;
        private String mWhere;
        private String[] mSelect;
        private String[] mWhereArgs;
        private String mOrderBy;
        private String mGroupBy;
        private String mHaving;
        private String mLimit;

        private Context mContext;

        public static Query with(Context context, String tableName, String[] select) {
            Query query = new Query();
            query.mContext = context;
            query.mTableName = tableName;
            query.mSelect = select;

            return query;
        }

        public Query where(String where) {
            this.mWhere = where;
            return this;
        }

        public Query whereArgs(String[] whereArgs) {
            this.mWhereArgs = whereArgs;
            return this;
        }

        public Query groupBy(String groupBy) {
            this.mGroupBy = groupBy;
            return this;
        }

        public Query having(String having) {
            this.mHaving = having;
            return this;
        }

        public Query orderBy(String orderBy) {
            this.mOrderBy = orderBy;
            return this;
        }

        /**
         * Takes a string, as SQLiteDatabase.query expects, for example "10" for at most ten rows.
         */
        public Query limit(String limit) {
            this.mLimit = limit;
            return this;
        }

        /**
         * Each call runs a new query, and the caller must close the returned cursor.
         */
        public Cursor getCursor() {
            return getDb(mContext).query(mTableName, mSelect, mWhere, mWhereArgs, mGroupBy, mHaving, mOrderBy, mLimit);
        }
    }
}
