/*
 * String helpers for joining iterables and shortening text.
 */
package de.valvoria.hpi.isg.utils.util;

public class Strings {

	public static <T> String join(Iterable<T> iterable, String separator) {
		StringBuilder sb = new StringBuilder();
		join(iterable, separator, sb);
		return sb.toString();
	}

	public static <T> void join(Iterable<T> iterable, String separator, StringBuilder sb) {
		String actualSeparator = "";
		for (T obj : iterable) {
			// The separator goes before every element but the first; an empty iterable appends
			// nothing.
			sb.append(actualSeparator).append(obj);
			actualSeparator = separator;
		}
	}
	
	public static String limit(String string, int limit) {
		if (string == null || string.length() <= limit) {
			return string;
		} else {
			// With room for the ellipsis the result has exactly limit characters, e.g.
			// ("abcdefgh", 6) gives "abc...".
			return (limit >= 4) ? string.substring(0, limit - 3) + "..." : string.substring(0, limit);
		}
	}
}
