/*
 * Holds one SQLiteDatabase handle and offers three kinds of access to it. The handle can be passed
 * in, opened from a file path or taken from a SQLiteOpenHelper. Instance query, update and
 * transaction methods pass straight through to that handle and need it to be open first. Static
 * helpers read one Cursor column as a typed value and map SQL NULL to null, false, 0 or a caller
 * default. The single-value getters run a query, read column 0 of the first row, close the cursor
 * and turn any Throwable into a logged default. Static checks report whether a column, a table or
 * an attached database exists; table lookups are cached in PrefsCache.
 */
package com.selbero.azimov.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.model.PrefsCache;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;

public class SqliteDB {
    private static final String TAG = "SqliteDB";
    /**
     * Null until the one-argument constructor, open, open_read or open_write sets it; close sets
     * it back to null.
     */
    private SQLiteDatabase mDb;

    /**
     * Leaves mDb null, so one of the open methods must run before any instance query.
     */
    public SqliteDB() {
    }

    public SqliteDB(SQLiteDatabase db) {
        mDb = db;
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return mDb;
    }

    public void open(File dbFile) throws SQLiteException {
        // Opens read-write by absolute path without a create flag, so a missing or unreadable file
        // throws SQLiteException.
        mDb = SQLiteDatabase.openDatabase( dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE );
    }

    public void open_read(SQLiteOpenHelper os) throws SQLiteException {
        mDb = os.getReadableDatabase();
    }

    public void open_write(SQLiteOpenHelper os) throws SQLiteException {
        mDb = os.getWritableDatabase();
    }

    public void close() {
        try {
            // The null check lets close be called more than once; after a successful close the
            // handle is cleared.
            if ( mDb != null ) {
                mDb.close();
                Log.i(TAG, "mDb closed");
                mDb = null;
            }
        }
        catch (SQLiteException e) {
            // Close errors are logged, not rethrown; mDb then stays set because it is cleared only
            // after close returns.
            Logger.e("SqliteDB.close()", e.toString());
        }
    }

    public static String string(Cursor c, int col, String default_str) {
        String str = c.getString(col);
        // SQL NULL and an empty string both give the default, so "" with default "n/a" returns
        // "n/a".
        if (str == null || str.equals("")) {
            str = default_str;
        }
        return str;
    }

    // Re-decodes the column's default-charset bytes as UTF-8
    // -- just use getString() if the data base is UTF8 for all columns
    @Deprecated
    public static String utf8(Cursor c, int col) {
        String str = c.getString(col);
        if (str != null) {
            try {
                str = new String(str.getBytes(), "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                // UTF-8 is always supported, so this catch keeps the plain getString value if it
                // is ever reached.
                Logger.e("SqliteDB.utf8", ex.toString());
            }
        }
        return str;
    }

    @Deprecated
    public static String utf8(Cursor c, int col, String default_str) {
        // Applies the same null-or-empty-to-default rule as string().
        String str = utf8(c, col);
        if (str == null || str.equals("")) {
            str = default_str;
        }
        return str;
    }

    public static boolean int_as_bool(Cursor c, int col) {
        // Only a stored value of exactly 1 is true; NULL, 0, 2 and -1 all give false.
        if (c.isNull(col)) {
            return false;
        }
        else if (c.getInt(col) == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * This method allows to get an int in the database without crashing if the data stored is in fact
     * not an integer.
     * It first tries the standard getInt method.
     * If it fails it tries to get the value to get a string, and to parse that to an int.
     * If it fails again, it just returns 0
     * @return the value of the cursor column.
     */
    public static int safe_int(Cursor c, int col) {
    	// A NULL column goes straight to 0 without calling getInt.
    	if (!c.isNull(col)) {
	    	try {
	    		return c.getInt(col);
	    	} catch (SQLiteException e) {
	    		// Fallback path: a text value of "42" gives 42, while "4.5" or "abc" throws
	    		// NumberFormatException, which is swallowed, so 0 is returned.
	    		try {
	    			String str = c.getString(col);
	    			if (str != null) {
						return Integer.parseInt(str);
					}
	    		}
	    		catch (NumberFormatException formatError) {
	    		}
	    	}
    	}
    	// Reached for NULL, for a null string and for text that cannot be parsed.
    	return 0;
    }

    // NULL-able double read from the database
    public static Double doubleObj(Cursor c, int col) {
        // Returns a boxed value so that NULL stays distinguishable from 0.0.
        if (c.isNull(col)) {
            return null;
        }
        else {
            return new Double(c.getDouble(col));
        }
    }

    // Packs the red, green and blue columns into 0x00RRGGBB
    public static int color(Cursor c, int r, int g, int b, int default_color) {
        try {
            // A NULL in any one of the three channels returns the default colour.
            if (c.isNull(r) || c.isNull(g) || c.isNull(b)) {
                return default_color;
            }
            else {
                int red = c.getInt(r);
                int green = c.getInt(g);
                int blue = c.getInt(b);
                // Each channel is masked to its low 8 bits: r=255, g=128, b=0 gives 0xFF8000
                // (16744448), and 256 wraps to 0. The top byte is left zero.
                int combined = (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
                return combined;
            }
        }
        catch (SQLException e) {
            return default_color;
        }
    }

    public static Date datetime(Cursor c, int col) {
        // NULL gives a null Date; text parsing is left to DateUtil's ISO reader.
        if (c.isNull(col)) {
            return null;
        }
        else {
            return DateUtil.datetime_from_iso(c.getString(col));
        }
    }

    public static Date datetime_timezone(Cursor c, int col, TimeZone tz) {
        if (c.isNull(col)) {
            return null;
        }
        else {
            // The time zone is handed to DateUtil for reading the stored text.
            return DateUtil.datetime_from_iso_tz(c.getString(col), tz);
        }
    }

    public static String datetime(Date dt) {
        // Produces the ISO text that datetime(Cursor, int) reads back.
        return DateUtil.datetime_to_iso(dt);
    }

    public static byte[] blob(Cursor c, int col) {
        if (c.isNull(col)) {
            return null;
        }
        else {
            return c.getBlob(col);
        }
    }

    public SQLiteStatement prepare(String sql) throws SQLException {
        // Returns a compiled statement that the caller binds, executes and closes.
        return mDb.compileStatement(sql);
    }

    public Cursor query(String sql) throws SQLException {
        return mDb.rawQuery(sql, null);
    }

    public Cursor query(String sql, String[] sql_args) throws SQLException {
        // Logs only whether the handle is set, never the SQL or its arguments.
        Log.i(TAG, "query mDb=" + (mDb == null ? "null" : "not null"));
        return mDb.rawQuery(sql, sql_args);
    }

    public Cursor query(SqlQuery q) {
        // SqlQuery supplies both the SQL text and its bind arguments.
        Cursor c = mDb.rawQuery(q.getSql(), q.getSqlArgs());
        return c;
    }

    /**
     * Queries a table.
     * @param table - String, table name
     * @param cols - String[] , names of columns to fill with Cursor at query
     * @param selection - String, where clause with '?' placeholders
     * @param selectionArgs - String[], arguements for selection
     * @param groupBy, - String, groupby expression
     * @param having, - String, having expression
     * @param orderBy - String, the orderby expression
     * @return - Cursor
     */
    public Cursor select(String table, String[] cols, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        // Passing null for cols returns every column; a null selection, groupBy, having or orderBy
        // omits that clause.
        return mDb.query(table, cols, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Updates rows of a table.
     * @param table table name
     * @param values values to set fields with.
     * @param whereClause "where" clause with '?' placeholders
     * @param whereArgs arguments for whereClause
     * @return the number of rows affected
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // A null whereClause updates every row of the table.
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public void execSQL(String q) {
        mDb.execSQL(q);
    }

    public void beginTransaction() {
        // Expected order is beginTransaction, then the work, then setTransactionSuccessful, then
        // endTransaction in a finally block; without setTransactionSuccessful, endTransaction
        // rolls the work back.
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    // safer query methods - all sql errors will return the defaults or empty values and not
    // throw exceptions
    public int count(String table_name) {
        // Stays 0 when the query fails, including when the table is missing. The table name is
        // concatenated into the SQL unquoted.
        int count = 0;
        try {
            Cursor c = this.query("SELECT COUNT(*) FROM " + table_name);
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.count( " + table_name + " )", t.toString());
        }
        return count;
    }

    public String getString(String table, String field, String where, String[] args, String groupby, String having, String orderby, String default_value) {
        // The default survives only when there is no row or an error occurs; a first row holding
        // NULL returns null, not the default.
        String result = default_value;
        try {
            Cursor c = this.select(table, new String[] {field}, where, args, groupby, having, orderby);
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
            c.close();
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.getString( " + table + ", " + field + ", " + where + ", selectionArgs[], " + default_value + " )", t.toString());
        }
        return result;
    }

    public Integer getInt(String table, String field, String where, String[] args, String groupby, String having, String orderby, Integer default_value) {
        Integer result = default_value;
        try {
            // Any first row replaces the default, whatever its stored value.
            Cursor c = this.select(table, new String[] {field}, where, args, groupby, having, orderby);
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
            c.close();
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.getInt( " + table + ", " + field + ", " + where + ", selectionArgs[], " + default_value + " )", t.toString());
        }
        return result;
    }

    public Long getLong(String table, String field, String where, String[] args, String groupby, String having, String orderby, Long default_value) {
        Long result = default_value;
        try {
            Cursor c = this.select(table, new String[] {field}, where, args, groupby, having, orderby);
            if (c.moveToFirst()) {
                result = c.getLong(0);
            }
            c.close();
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.getLong( " + table + ", " + field + ", " + where + ", selectionArgs[], " + default_value + " )", t.toString());
        }
        return result;
    }

    public byte[] getBlob(String table, String field, String where, String[] args, String groupby, String having, String orderby) {
        // Without a default parameter, null means either no row or an error.
        byte[] result = null;
        try {
            Cursor c = this.select(table, new String[] {field}, where, args, groupby, having, orderby);
            if (c.moveToFirst()) {
                result = c.getBlob(0);
            }
            c.close();
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.getBlob( " + table + ", " + field + ", " + where + ", selectionArgs[] )", t.toString());
        }
        return result;
    }

    public String getString(String sql) {
        // Null here means no row, a NULL value or an error; callers cannot tell these apart.
        String result = null;
        try {
            Cursor cur = this.query(sql);
            if (cur.moveToFirst()) {
                result = cur.getString(0);
            }
            cur.close();
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.getString( " + sql + " )", t.toString());
        }
        return result;
    }

    public String getString(SqlQuery sql) {
        String result = null;
        try {
            Cursor cur = this.query(sql);
            if (cur.moveToFirst()) {
                result = cur.getString(0);
            }
            cur.close();
        }
        catch (Throwable t) {
            // The SqlQuery is logged through string concatenation, which uses its toString.
            Logger.e("SqliteDB.getString( " + sql + " )", t.toString());
        }
        return result;
    }

    public String get_utf8(String sql) {
        String result = null;
        try {
            Cursor cur = this.query(sql);
            if (cur.moveToFirst()) {
                // Goes through the deprecated utf8 re-decode rather than plain getString.
                result = SqliteDB.utf8(cur, 0);
            }
            cur.close();
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.get_utf8( " + sql + " )", t.toString());
        }
        return result;
    }

    public Double get_double(String sql) {
        Double result = null;
        try {
            Cursor cur = this.query(sql);
            if (cur.moveToFirst()) {
                // doubleObj keeps a NULL value as null instead of 0.0.
                result = SqliteDB.doubleObj(cur, 0);
            }
            cur.close();
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.get_double( " + sql + " )", t.toString());
        }
        return result;
    }

    public Date get_datetime(String sql) {
        Date result = null;
        try {
            Cursor cur = this.query(sql);
            if (cur.moveToFirst()) {
                result = SqliteDB.datetime(cur, 0);
            }
            cur.close();
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.get_datetime( " + sql + " )", t.toString());
        }
        return result;
    }

    public Date get_datetime_timezone(String sql, TimeZone tz) {
        Date result = null;
        try {
            Cursor cur = this.query(sql);
            if (cur.moveToFirst()) {
                result = SqliteDB.datetime_timezone(cur, 0, tz);
            }
            cur.close();
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.get_datetime_timezone( " + sql + " )", t.toString());
        }
        return result;
    }

    public byte[] get_blob(String sql) {
        byte[] result = null;
        try {
            Cursor cur = this.query(sql);
            if (cur.moveToFirst()) {
                result = cur.getBlob(0);
            }
            cur.close();
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.get_datetime( " + sql + " )", t.toString());
        }
        return result;
    }

    /** 
     * Does a field exist on a table
     * @return true if field exists
     */
    public static boolean fieldExists(SqliteDB db, String table, String field) {
    	boolean fieldExist=false;
    	// LIMIT 0,1 fetches at most one row; column names are still reported when the table is
    	// empty. A missing table throws, which is logged, and false is returned.
    	String querystring = "SELECT * FROM " + table + " LIMIT 0,1";
    	
			try {
				Cursor cur = db.query(querystring);
				if( cur != null ){
					// getColumnIndex returns -1 when no column of that name is in the result.
					if ( cur.getColumnIndex(field) != -1 ) {
						fieldExist=true;
					}
					cur.close();
				}
			}
			catch (Throwable t) {
				Logger.e("SqliteDB.fieldExists( " + querystring + " )", t.toString());
			}
			
		return fieldExist;
	}
    
    // The result is cached in PrefsCache per table name
    public static boolean tableExists(Context context, SqliteDB db, String tablename) {
        boolean tableExist = false;
        // Cached per table name; for example, "users" uses the key "tableExists_users".
        final String key = "tableExists_" + tablename;
        
        PrefsCache prefs = PrefsCache.getInstance(context);
        // Only the first check for a name queries sqlite_master and stores the answer; later
        // checks read the stored value without querying.
        if (!prefs.contains(key)) {
        	// This query is not wrapped in a try block, so database errors propagate to the
        	// caller, unlike the other helpers.
        	Cursor cursor = db.query("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", new String[] {tablename});
			if( cursor != null ){
				// DISTINCT collapses the table's own row and its index rows, which share the same
				// tbl_name, into one match.
				if( cursor.getCount() > 0 ){ 
					tableExist = true;
				} 
				cursor.close();
			}
        	prefs.put(key, tableExist);
        } else {
        	tableExist = prefs.get(key, false);
        }
        return tableExist;
    }
    
    /**
     * Does a database exist in a query
     * @param databaseAlias the name of the database to use in the query
     * @return true if the database exists
     */
    public static boolean isDatabaseAttached(SqliteDB db, String databaseAlias) {
        boolean result = false;
        try {
        	Cursor c = db.query("PRAGMA database_list", null);
        	if ( c != null ) {
        		while (c.moveToNext()) {
        			if (databaseAlias.equals(c.getString(1))) {
        				final String name = c.getString(2);
        				// An alias whose file path is empty, as with an in-memory database, counts
        				// as not attached.
        				result = !TextUtils.isEmpty(name);
        				break;
        			}
        		}
        		c.close();
        	}
        }
        catch (Throwable t) {
            Logger.e("SqliteDB.isDatabaseAttached( " + databaseAlias + " )", t.toString());
        }
        return result;
    }    
    
    
    /**
     * Use to display a number of place holders.
     * @param len Number of place holders
     * @return String 
     */
    public static String makePlaceholders(int len) {
        // For example, len 3 gives "?,?,?", while 0 or a negative len gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int loop=0; loop<len; loop++) {
        	// Only the first placeholder has no leading comma.
        	if (sb.length() == 0) {
        		sb.append("?");
        	} else {
        		sb.append(",?");
        	}
        }
        return sb.toString();
    }
     
}
