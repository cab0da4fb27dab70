/*
 * Null-tolerant string helpers for blank checks, first-letter case changes, one-sided trimming and
 * quoting javadoc argument-file values.
 */
package dravedor.erp.framework.tools;

/**
 * 字符串工具
 */
public class StringHelper {

	public static boolean isBlank(String s) {
		// A string made only of whitespace counts as blank, so " " gives true, as does null.
		return s == null || s.trim().length() == 0;
	}

	public static String upperFirst(String s) {
		if (s == null || s.length() == 0) return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public static String lowerFirst(String s) {
		if (s == null || s.length() == 0) return s;
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Null in gives null out. An all-whitespace string gives "", because the loop runs to the end.
	 */
	public static String trimLeft(String s) {
		if (s == null) return null;
		int i = 0;
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		return s.substring(i);
	}

	/**
	 * Scans back from the end, so "ab  " stops at i=2 and returns "ab".
	 */
	public static String trimRight(String s) {
		if (s == null) return null;
		int i = s.length();
		while (i > 0 && Character.isWhitespace(s.charAt(i - 1))) i--;
		return s.substring(0, i);
	}

	/**
	 * 用双引号括起javadoc参数文件中的一个值，使其中的空格不会把它拆成多个参数；引号内反斜杠是转义符，因此加倍
	 */
	public static String quoteArgument(String s) {
		// Null input throws here. For example, C:\a b becomes "C:\\a b" with the quotes included.
		return "\"" + s.replace("\\", "\\\\") + "\"";
	}
}
