/*
 * Stand-in for the vendor runtime's page helpers: splits a comma list (such as the "min,max" of
 * a @MIN_MAX edit source) into its trimmed parts.
 */
package com.velvora.awe.ui.util;

public final class PublicFuns {

	private PublicFuns() {
	}

	/** The parts of a comma list, trimmed; an empty array for null or blank text. */
	public static String[] splitDot(String text) {
		if (text == null || text.trim().isEmpty())
			return new String[0];
		String[] parts = text.split(",", -1);
		for (int i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		return parts;
	}
}
