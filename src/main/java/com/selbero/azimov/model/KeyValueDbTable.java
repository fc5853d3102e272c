/*
 * Reads one value by key, as a string or a blob, from a table whose column names the caller
 * supplies. Each read runs query, lets column choose between the value and the default, and closes
 * the cursor.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * A key-value table of a database (the settings and resource tables). When the value of a row is
 * NULL, its default field is used.
 */
public class KeyValueDbTable {

	/**
	 * No row has the requested key.
	 */
	public static class KeyNotFoundException extends Exception {
		public KeyNotFoundException(String key) {
			super(key);
		}
	}

	private final SQLiteDatabase mDb;
	private final String mTable, mKeyField, mValueField, mDefaultField;

	public KeyValueDbTable(SQLiteDatabase db, String table, String keyField, String valueField, String defaultField) {
		mDb = db;
		mTable = table;
		mKeyField = keyField;
		mValueField = valueField;
		mDefaultField = defaultField;
	}

	public boolean isDbOpen() {
		return mDb != null && mDb.isOpen();
	}

	private Cursor query(String key) throws KeyNotFoundException {
		// With no default field, only the value column is selected, so column always returns 0.
		String columns = mValueField + (TextUtils.isEmpty(mDefaultField) ? "" : ", " + mDefaultField);
		Cursor c = mDb.rawQuery("SELECT " + columns + " FROM " + mTable + " WHERE " + mKeyField + " = ? LIMIT 1",
				new String[] { key });
		// The cursor is closed here because the caller never receives it when the key is missing.
		if (!c.moveToFirst()) {
			c.close();
			throw new KeyNotFoundException(key);
		}
		return c;
	}

	private static int column(Cursor c) {
		// Value NULL and a default column present gives index 1. Value "x" gives 0. With one
		// column, a NULL value stays NULL.
		return c.isNull(0) && c.getColumnCount() > 1 ? 1 : 0;
	}

	public String getString(String key) throws KeyNotFoundException {
		Cursor c = query(key);
		try {
			return c.getString(column(c));
		} finally {
			c.close();
		}
	}

	public byte[] getBlob(String key) throws KeyNotFoundException {
		Cursor c = query(key);
		try {
			return c.getBlob(column(c));
		} finally {
			c.close();
		}
	}

}
