/*
 * Stand-in for the com.simplesoft.util helper library, which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.simplesoft.util;

public class StringUtil {

	/** At most max characters of the text. */
	public static String truncate(String text, int max) {
		return text == null || text.length() <= max ? text : text.substring(0, max);
	}
}
