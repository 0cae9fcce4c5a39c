/*
 * Replaces every character above 127 with a backslash-u escape and copies all other characters
 * unchanged.
 */
package com.lanveria.util;

public class StringUtil {
	/**
	 * 把非ASCII字符转换成 \\uXXXX 的形式，ASCII 字符原样保留。
	 */
	public static String nonAsciiToUnicode(String str) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c <= 127) {
				ret.append(c);
			} else {
				// Each UTF-16 unit is handled on its own, so a character outside the basic plane
				// becomes two escapes, one for each surrogate; the hex digits are lowercase.
				ret.append("\\u" + Integer.toHexString(c));
			}
		}
		return ret.toString();
	}
}
