/*
 * Stand-in for the vendor runtime's key generator: serial numbers made of the prefix, the time
 * (yyyyMMddHHmmss) and a four-digit counter, e.g. "20240131235959" + "0007". Numbers given by one
 * process are unique and increase; when the counter runs out within a second, the time part is
 * moved on by one second.
 */
package com.velvora.are.sql.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DBKeyUtil {

	private static long lastSecond;
	private static int counter;

	private DBKeyUtil() {
	}

	public static String getSerialNo(String prefix) {
		long second;
		int n;
		synchronized (DBKeyUtil.class) {
			long now = System.currentTimeMillis() / 1000;
			if (now > lastSecond) {
				lastSecond = now;
				counter = 0;
			} else if (counter >= 9999) {
				lastSecond++;
				counter = 0;
			} else {
				counter++;
			}
			second = lastSecond;
			n = counter;
		}
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(second * 1000));
		return (prefix == null ? "" : prefix) + time + String.format("%04d", n);
	}
}
