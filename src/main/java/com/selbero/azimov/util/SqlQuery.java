package com.selbero.azimov.util;

import java.util.ArrayList;

/**
 * An SQL statement built piece by piece, with its ? arguments in order.
 */
public class SqlQuery {

	private final StringBuilder mSql = new StringBuilder();
	private final ArrayList<String> mSqlArgs = new ArrayList<String>();

	public void sqlAppend(String sql) {
		mSql.append(sql);
	}

	public void sqlArgsAppend(String arg) {
		mSqlArgs.add(arg);
	}

	public String getSql() {
		return mSql.toString();
	}

	public String[] getSqlArgs() {
		return mSqlArgs.toArray(new String[mSqlArgs.size()]);
	}

	@Override
	public String toString() {
		return getSql() + " " + mSqlArgs;
	}

}
