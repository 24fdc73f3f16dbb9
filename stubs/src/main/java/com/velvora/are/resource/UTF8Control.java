/*
 * Stand-in for the vendor runtime's bundle control: reads .properties resource bundles as UTF-8.
 */
package com.velvora.are.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class UTF8Control extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		if (!"java.properties".equals(format)) {
			return super.newBundle(baseName, locale, format, loader, reload);
		}
		String name = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream in = loader.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return new PropertyResourceBundle(r);
		}
	}
}
