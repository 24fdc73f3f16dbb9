/*
 * Stand-in for the vendor runtime's string helpers: empty/blank tests, trimming, "{a,b,{c,d}}"
 * lists, and lenient boolean and date parsing.
 */
package com.velvora.are.lang;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class StringX {

	/** Date texts accepted by parseDate(String), tried in this order. */
	private static final String[] DATE_FORMATS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
			"yyyyMMddHHmmss", "yyyyMMdd" };

	private StringX() {
	}

	/** null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isEmpty(DataElement e) {
		return e == null || e.isNull() || isEmpty(e.getString());
	}

	/** null, "" or only white space. */
	public static boolean isSpace(String s) {
		return s == null || trimAll(s).isEmpty();
	}

	public static boolean isSpace(DataElement e) {
		return e == null || e.isNull() || isSpace(e.getString());
	}

	/** Removes leading and trailing white space of any kind (including full-width spaces). */
	public static String trimAll(String s) {
		if (s == null)
			return null;
		int b = 0, e = s.length();
		while (b < e && isBlank(s.charAt(b)))
			b++;
		while (e > b && isBlank(s.charAt(e - 1)))
			e--;
		return s.substring(b, e);
	}

	private static boolean isBlank(char c) {
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	/**
	 * Splits a list such as "{a, b, {c,d}}" at its top-level commas: the outer braces are optional,
	 * items are trimmed, an item in braces loses them ("c,d"), empty items are dropped.
	 */
	public static String[] parseArray(String s) {
		List<String> items = new ArrayList<String>();
		if (s == null)
			return new String[0];
		String text = unbrace(trimAll(s));
		int depth = 0, start = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ',';
			if (c == '{')
				depth++;
			else if (c == '}')
				depth--;
			else if (c == ',' && depth <= 0) {
				String item = unbrace(trimAll(text.substring(start, i)));
				if (!item.isEmpty())
					items.add(item);
				start = i + 1;
			}
		}
		return items.toArray(new String[items.size()]);
	}

	/** Strips one pair of braces when they enclose the whole text. */
	private static String unbrace(String s) {
		if (s.length() < 2 || s.charAt(0) != '{' || s.charAt(s.length() - 1) != '}')
			return s;
		int depth = 0;
		for (int i = 0; i < s.length() - 1; i++) {
			if (s.charAt(i) == '{')
				depth++;
			else if (s.charAt(i) == '}')
				depth--;
			if (depth == 0)
				return s; // the first brace closes before the end: "{a},{b}"
		}
		return trimAll(s.substring(1, s.length() - 1));
	}

	/** true for "true", "1", "yes", "y", "on" (any case, trimmed); false otherwise. */
	public static boolean parseBoolean(String s) {
		if (s == null)
			return false;
		String v = s.trim().toLowerCase();
		return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("y") || v.equals("on");
	}

	/**
	 * Parses date text in the usual forms (yyyy-MM-dd or yyyy/MM/dd, optional time, the xsd
	 * dateTime form with 'T' and zone, yyyyMMdd); null when blank or not a date.
	 */
	public static Date parseDate(String s) {
		if (isSpace(s))
			return null;
		String text = s.trim();
		for (String f : DATE_FORMATS) {
			Date d = parseDate(text, f);
			if (d != null)
				return d;
		}
		return null;
	}

	/** Parses the whole text with the given pattern; null when blank or it does not match. */
	public static Date parseDate(String s, String format) {
		if (isSpace(s))
			return null;
		SimpleDateFormat df = new SimpleDateFormat(format);
		df.setLenient(false);
		String text = s.trim();
		ParsePosition pos = new ParsePosition(0);
		Date d = df.parse(text, pos);
		return d != null && pos.getIndex() == text.length() ? d : null;
	}
}
