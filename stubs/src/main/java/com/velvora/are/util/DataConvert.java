/*
 * Stand-in for the vendor runtime's display conversions: amounts as money text with thousands
 * separators and two decimals (1234.5 -> "1,234.50").
 */
package com.velvora.are.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public final class DataConvert {

	private DataConvert() {
	}

	/** The number text as money text; "" for null or blank; commas in the input are ignored. */
	public static String toMoney(String number) {
		if (number == null || number.trim().isEmpty())
			return "";
		return format(new BigDecimal(number.trim().replace(",", "")));
	}

	public static String toMoney(double number) {
		return format(BigDecimal.valueOf(number));
	}

	private static String format(BigDecimal n) {
		return new DecimalFormat("#,##0.00").format(n.setScale(2, RoundingMode.HALF_UP));
	}
}
