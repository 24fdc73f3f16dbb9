/*
 * Stand-in for the vendor runtime (object-window data models): the column values of one
 * catalog, library, group or event row, read by name ignoring case. Values come from a table row
 * (ow.cache.ObjectWindowCache) or from the attributes of a catalog file element
 * (ow.cache.fileloader.AWECatalogFileLoader).
 */
package com.velvora.awe.dw.datamodel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

abstract class Row {

	private final Map<String, String> values = new HashMap<String, String>();

	Row(Map<String, String> values) {
		for (Map.Entry<String, String> e : values.entrySet())
			this.values.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
	}

	/** The value of the named column, null when absent. */
	String get(String column) {
		return values.get(column);
	}

	/** The value as a number, 0 when absent or empty. */
	int getInt(String column) {
		String v = get(column);
		return v == null || v.trim().isEmpty() ? 0 : (int) Double.parseDouble(v.trim());
	}
}
