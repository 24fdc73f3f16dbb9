package com.velvora.osf.server;

/**
 * Cleans request parameters used by the management console.
 */
public final class ParameterUtil {

	private ParameterUtil() {
	}

	/**
	 * The value without the characters that could break out of HTML or a header: &lt; &gt; " '
	 * carriage return and line feed. Everything else (URL encoding, '/', ':', '\', '?', '&amp;',
	 * '=', '.') is kept; null stays null.
	 */
	public static String getSafeParamter(String value) {
		if (value == null) {
			return null;
		}
		return value.replaceAll("[<>\"'\\r\\n]", "");
	}
}
