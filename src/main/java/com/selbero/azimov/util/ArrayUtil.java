package com.selbero.azimov.util;

import java.util.List;

/**
 * Utility methods for arrays and lists
 * 
 */
public class ArrayUtil {

	/**
	 * Combine two string arrays
	 * 
	 * @param a
	 * @param b
	 * @return the combined array
	 */
	public static String[] combineStringArrays(String[] a, String[] b) {
		// Neither array may be null. The elements of a come first, then those of b.
		String[] ret = new String[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * Run contains on an array
	 * 
	 * @param array
	 * @param object
	 * @return true if the object is part of the array
	 */
	public static <T> boolean contains(final T[] array, final T object) {
		for (T curObject : array) {
			// A null element in the array throws before the match is found.
			if (curObject.equals(object)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Join a list of objects into a string
	 * 
	 * @param list
	 * @param delimiter
	 * @return the joined string, or empty string
	 */
	public static String joinArrayList(List<?> list, String delimiter) {

		String glue = "";

		// A null or empty list gives "".
		if (list == null || list.size() == 0) {

		} else {

			int len = list.size();
			if (len == 1) {
				glue = String.valueOf(list.get(0));
			} else {
				glue = String.valueOf(list.get(0));
				for (int i = 1; i < len; i++) {
					// Null elements are rendered as "null". Example: [1, 2, 3] with "," gives
					// "1,2,3".
					glue = glue + delimiter + list.get(i);

				}
			}

		}
		return glue;
	}

	/**
	 * Build a string from the given elements
	 * 
	 * @param baseString
	 * @param prefix
	 * @param delimiter
	 * @param defaultString
	 * @param strings
	 * 
	 * @return built string
	 */
	public static String buildString(String baseString, String prefix, String delimiter, String defaultString,
			String... strings) {
		String orderByString = defaultString;
		if (strings != null && strings.length > 0) {
			for (String mOrder : strings) {
				// The first element swaps the default for baseString, and later ones get a
				// delimiter. Example: base "ORDER BY ", prefix "", delimiter ", ", default "" and
				// strings "a", "b" give "ORDER BY a, b". With no strings the default is returned.
				if (orderByString.length() == defaultString.length()) {
					orderByString = baseString;
				} else if (orderByString.length() > baseString.length()) {
					orderByString += delimiter;
				}

				orderByString += prefix + mOrder;
			}
		}
		return orderByString;
	}

	/**
	 * Remove object from the array
	 * 
	 * @param objects
	 * @param obj
	 * 
	 * @return array without the deleted element
	 */
	public static Object[] remove(Object[] objects, Object obj) {

		// The result is a String[] one shorter than the input. So the input must be non-empty, obj
		// must occur exactly once, and the other elements must be Strings. A one-element input
		// returns an empty array without comparing.
		Object[] newObjects = new String[objects.length - 1];

		if (newObjects.length > 0) {

			int b = 0;

			for (int i = 0; i < objects.length; i++) {
				Object objI = objects[i];
				if (!objI.equals(obj)) {
					newObjects[b] = objI;
					b++;
				}
			}
		}

		return newObjects;
	}

}
