/*
 * Null-safe emptiness test: true for null or zero length, false for whitespace.
 */
package com.ai.aif.msgframe.common.util;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return null == str || str.length() == 0;
	}
}
