/*
 * Stand-in for the vendor runtime's date helper: formatting with a default ("yyyy/MM/dd") or a
 * given pattern, today's date, and a date parsed from text.
 */
package com.velvora.are.lang;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateX {

	public static final String DATE_FORMAT = "yyyy/MM/dd";
	public static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private final Date date;

	/** The date written in text (any form StringX.parseDate accepts); no date for null or blank. */
	public DateX(String text) {
		this.date = StringX.parseDate(text);
		if (date == null && !StringX.isSpace(text))
			throw new IllegalArgumentException("Not a date: " + text);
	}

	/** The date in the given pattern; null when there is no date. */
	public String getDateString(String format) {
		return format(date, format);
	}

	/** Today at 00:00:00. */
	public static Date today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** The date as yyyy/MM/dd; null for null. */
	public static String format(Date date) {
		return format(date, DATE_FORMAT);
	}

	public static String format(Date date, String format) {
		return date == null ? null : new SimpleDateFormat(format).format(date);
	}
}
