/*
 * Upper-cases the first character of a string and leaves the rest unchanged.
 */
package com.melvato.movecoachlib.util;

public class StringUtil {
	private static final String TAG = StringUtil.class.getSimpleName();

	public static String capitalizeFirstLetter(String original) {
		String ret = original;
		// Null and "" are returned as given.
		if (original != null && original.length() != 0) {
			ret = original.substring(0, 1).toUpperCase() + original.substring(1);
		}
		return ret;
	}
}
