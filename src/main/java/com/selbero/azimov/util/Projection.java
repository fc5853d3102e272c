package com.selbero.azimov.util;

import java.util.ArrayList;
import java.util.Arrays;

import android.text.TextUtils;

/**
 * The column list of a SELECT. A column is an expression with an optional alias after it
 * ("event.serial _id", "(...) AS video_link"); index() finds it by either.
 */
public class Projection {

	private final ArrayList<String> mColumns;

	public Projection(String... columns) {
		mColumns = new ArrayList<String>(Arrays.asList(columns));
	}

	public void addColumn(String column) {
		mColumns.add(column);
	}

	public String columnsSql() {
		return TextUtils.join(", ", mColumns);
	}

	public String[] columnsSqlArray() {
		return mColumns.toArray(new String[mColumns.size()]);
	}

	/**
	 * @return the position of the column whose alias or expression is name, or whose table-qualified
	 *         name ends in "." + name; -1 if none.
	 */
	public int index(String name) {
		for (int i = 0; i < mColumns.size(); i++) {
			String column = mColumns.get(i).trim();
			String alias = column.substring(column.lastIndexOf(' ') + 1);
			String expression = column.substring(0, column.lastIndexOf(' ') + 1).trim().replaceFirst("(?i)\\s+AS$", "");
			if (column.equals(name) || expression.equals(name) || alias.equals(name)
					|| expression.endsWith("." + name) || alias.endsWith("." + name)) {
				return i;
			}
		}
		return -1;
	}

}
