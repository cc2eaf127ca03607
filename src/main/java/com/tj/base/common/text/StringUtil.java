package com.tj.base.common.text;

public class StringUtil {
	/**
	 * Cuts str to n characters and appends suffix when it is longer, so ("abcdef", 3, "...") gives
	 * "abc...". Shorter text is returned as it is.
	 */
	public static String clip(String str, int n, String suffix) {
		if (str == null || str.length() <= n) {
			return str;
		}
		return str.substring(0, n) + suffix;
	}

	/**
	 * Puts the text on one line: every line break becomes a space.
	 */
	public static String flat(String str) {
		if (str == null) {
			return null;
		}
		return str.replaceAll("\r\n|[\r\n]", " ");
	}

	/**
	 * Key/value pairs in order, so map("a", "1", "b", "2") gives {a=1, b=2}. A key without a value
	 * maps to null.
	 */
	public static StringMap map(String... pairs) {
		StringMap map = new StringMap();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], i + 1 < pairs.length ? pairs[i + 1] : null);
		}
		return map;
	}
}
