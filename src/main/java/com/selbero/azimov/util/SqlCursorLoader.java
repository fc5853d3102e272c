package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.selbero.azimov.model.Database;

/**
 * Loads a Cursor over the SQL result set. Based on
 * {@link android.support.v4.content.CursorLoader}
 */
public class SqlCursorLoader extends CursorLoader {

	/**
	 * The loader works in one of two modes. A non-null mSql runs as raw SQL, otherwise a table
	 * query is built from mTableName and the inherited projection, selection and sort order.
	 */
	private SQLiteDatabase mDb;
	private Loader<Cursor>.ForceLoadContentObserver mCursorObserver;
	private String mSql;
	private String mTableName;
	private boolean mDistinct;
	private String mLimit;

	/**
	 * Creates a new instance of the {@link SqlCursorLoader}.
	 * 
	 * @param sqlQuery
	 */
	public SqlCursorLoader(Context context, SqlQuery sqlQuery) {
		// Queries the application's shared Database.
		this(context,
				Database.getDB(context).getSQLiteDatabase(),
				sqlQuery.getSql(),
				sqlQuery.getSqlArgs());
	}

	/**
	 * Creates a new instance of the {@link SqlCursorLoader}.
	 * 
	 * @param sqlQuery
	 * @param db
	 *            - The SQLiteDatabase to query
	 */
	public SqlCursorLoader(Context context, SqlQuery sqlQuery, SQLiteDatabase db) {
		this(context, db, sqlQuery.getSql(), sqlQuery.getSqlArgs());
	}

	/**
	 * Creates a new instance of the {@link SqlCursorLoader}.
	 * 
	 * @param context
	 * @param db
	 *            - The SQLiteDatabase to query
	 * @param sql
	 *            - The SQL
	 * @param sqlArgs
	 *            - Arguments to the SQL.
	 */
	public SqlCursorLoader(Context context, SQLiteDatabase db, String sql,
			String[] sqlArgs) {
		super(context);
		// This observer is registered on each loaded cursor, so a change to the cursor's data
		// forces a reload.
		mCursorObserver = new ForceLoadContentObserver();
		mSql = sql;
		mDb = db;
		// The raw SQL arguments are kept as selection args because loadInBackground passes
		// getSelectionArgs() to rawQuery.
		setSelectionArgs(sqlArgs);
	}

	/**
	 * Creates a new instance of the {@link SqlCursorLoader}.
	 * 
	 * @param context
	 * @param db
	 *            - The SQLiteDatabase to query
	 * @param tableName
	 *            - The table to query (JOIN statements allowed)
	 * @param projection
	 *            - A list of which columns to return. Passing null will return
	 *            all columns, which is inefficient.
	 * @param selection
	 *            - A filter declaring which rows to return, formatted as an SQL
	 *            WHERE clause (excluding the WHERE itself). Passing null will
	 *            return all rows for the given table.
	 * @param selectionArgs
	 *            - You may include ?s in selection, which will be replaced by
	 *            the values from selectionArgs, in order that they appear in
	 *            the selection. The values will be bound as Strings.
	 * @param sortOrder
	 *            - How to order the rows, formatted as an SQL ORDER BY clause
	 *            (excluding the ORDER BY itself). Passing null will use the
	 *            default sort order, which may be unordered.
	 */
	public SqlCursorLoader(Context context, SQLiteDatabase db,
			String tableName, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A null URI is passed because loadInBackground queries the SQLite database directly and
		// never uses a content resolver.
		super(context, null, projection, selection, selectionArgs, sortOrder);
		mDb = db;
		mCursorObserver = new ForceLoadContentObserver();
		mTableName = tableName;
	}

	/**
	 * Creates a new instance of the {@link SqlCursorLoader}.
	 * 
	 * @param context
	 * @param db
	 *            - The SQLiteDatabase to query
	 * @param distinct
	 *            - True if you want each row to be unique, false otherwise.
	 * @param tableName
	 *            - The table to query (JOIN statements allowed)
	 * @param projection
	 *            - A list of which columns to return. Passing null will return
	 *            all columns, which is inefficient.
	 * @param selection
	 *            - A filter declaring which rows to return, formatted as an SQL
	 *            WHERE clause (excluding the WHERE itself). Passing null will
	 *            return all rows for the given table.
	 * @param selectionArgs
	 *            - You may include ?s in selection, which will be replaced by
	 *            the values from selectionArgs, in order that they appear in
	 *            the selection. The values will be bound as Strings.
	 * @param sortOrder
	 *            - How to order the rows, formatted as an SQL ORDER BY clause
	 *            (excluding the ORDER BY itself). Passing null will use the
	 *            default sort order, which may be unordered.
	 * @param limit
	 *            - Limits the number of rows returned by the query, formatted
	 *            as LIMIT clause. Passing null denotes no LIMIT clause.
	 */
	public SqlCursorLoader(Context context, SQLiteDatabase db, boolean distinct,
			String tableName, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, String limit) {
		this(context, db, tableName, projection, selection, selectionArgs,
				sortOrder);
		// distinct and limit apply only to table queries. Raw SQL ignores them.
		mDistinct = distinct;
		mLimit = limit;
	}

	/**
	 * @return - A {@link SqlCursorLoader} that loads a cursor that's empty.
	 */
	public static SqlCursorLoader emptyLoader(Context context) {
		SqlQuery sqlQuery = new SqlQuery();
		// WHERE 0 is never true, so the cursor has zero rows but still exposes the _id column that
		// CursorAdapter requires.
		sqlQuery.sqlAppend("SELECT 1 AS _id WHERE 0");
		return new SqlCursorLoader(context, sqlQuery);
	}

	@Override
	public Cursor loadInBackground() {
		Cursor c = null;

		// A null or closed database yields a null cursor rather than an error.
		if ((mDb != null) && mDb.isOpen()) {
			String groupBy = null;
			String having = null;

			if (mSql != null) {
				c = mDb.rawQuery(mSql, getSelectionArgs());
			} else {
				String where = getSelection();

				c = mDb.query(mDistinct, mTableName, getProjection(), where,
						getSelectionArgs(), groupBy, having, getSortOrder(),
						mLimit);
			}

			if (c != null) {
				// Ensure the cursor window is filled
				c.getCount();
				c.registerContentObserver(mCursorObserver);
			}
		}

		return c;
	}
}
