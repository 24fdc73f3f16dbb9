/*
 * Stand-in for the vendor runtime's date helper: the current date and time as text
 * (yyyy/MM/dd HH:mm:ss, which sorts in time order).
 */
package com.velvora.awe.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateXHelp {

	private DateXHelp() {
	}

	public static String getDateTimeString() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}
}
