package com.selbero.azimov.util;

import java.util.List;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Joins the strings with the separator between them.
	 */
	public static String concatBySeparator(List<String> strings, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strings.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(strings.get(i));
		}
		return sb.toString();
	}

}
