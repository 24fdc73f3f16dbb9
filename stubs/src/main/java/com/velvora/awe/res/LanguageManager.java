/*
 * Stand-in for the vendor runtime's language manager: the name of a code item in a language.
 * Translations come from the UTF-8 resource bundle awe/res/code (classpath
 * awe/res/code_<language>.properties), key "<codeNo>.<itemName>"; an item without a translation,
 * or no language given, keeps its name.
 */
package com.velvora.awe.res;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.velvora.are.resource.UTF8Control;

public final class LanguageManager {

	private static final String BUNDLE = "awe/res/code";

	private LanguageManager() {
	}

	/** @param language a locale such as "zh_CN" or "en"; null or empty: none */
	public static String getCodeLanguage(String language, String codeNo, String itemName) {
		if (language == null || language.trim().isEmpty() || itemName == null)
			return itemName;
		String[] parts = language.trim().split("[_-]");
		Locale locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale, LanguageManager.class.getClassLoader(), new UTF8Control());
			String key = codeNo + "." + itemName;
			return bundle.containsKey(key) ? bundle.getString(key) : itemName;
		} catch (MissingResourceException e) {
			return itemName;
		}
	}
}
