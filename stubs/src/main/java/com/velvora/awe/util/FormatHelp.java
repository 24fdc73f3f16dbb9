/*
 * Stand-in for the vendor runtime's format constants: the date format of dates kept as text.
 */
package com.velvora.awe.util;

public final class FormatHelp {

	public static final String FORMAT_DATE = "yyyy/MM/dd";

	private FormatHelp() {
	}
}
