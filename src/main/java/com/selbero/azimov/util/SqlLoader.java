/*
 * Creates a SqlCursorLoader that runs a SqlQuery's raw SQL and arguments against the app's shared
 * database.
 */
package com.selbero.azimov.util;

import android.content.Context;

import com.selbero.azimov.model.Database;

public class SqlLoader {

	public static SqlCursorLoader buildSqlCursorLoader(Context context,
			SqlQuery sqlQuery) {
		return new SqlCursorLoader(context, Database.getDB(context)
				.getSQLiteDatabase(), sqlQuery.getSql(), sqlQuery.getSqlArgs());
	}

}
