/*
 * Stand-in for the vendor runtime's version-1 JSON writer: the same JSON text as the
 * version-2 JsonEncoder (messages and beans through their getters, JSONObject as itself).
 */
package com.velvora.are.util.json;

import com.velvora.are.lang.json.JsonEncoder;

public final class JSONEncoder {

	private JSONEncoder() {
	}

	public static String encode(Object value) {
		return JsonEncoder.encode(value);
	}
}
