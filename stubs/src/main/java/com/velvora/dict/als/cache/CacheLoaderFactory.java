/*
 * Stand-in for the vendor runtime's cache loader registry. The loaders are named in the
 * classpath resource dict/cacheloaders.properties (UTF-8, lines key=loader class, a subclass of
 * loader.AbstractLoader with a no-argument constructor), read on first use; each loader is made
 * once and kept. Reloading a key empties its cache (AbstractCache.clear) and loads it again
 * (AbstractCache.load).
 */
package com.velvora.dict.als.cache;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.velvora.are.ARE;
import com.velvora.awe.util.Transaction;
import com.velvora.dict.als.cache.loader.AbstractLoader;

public final class CacheLoaderFactory {

	private static final String SETTINGS = "dict/cacheloaders.properties";

	private static Map<String, String> classes;
	private static final Map<String, AbstractLoader> loaders = new TreeMap<String, AbstractLoader>();

	private CacheLoaderFactory() {
	}

	/** Reloads every named cache, in key order; the first failure stops and is thrown. */
	public static void reloadAll() throws Exception {
		for (String key : settings().keySet())
			reload(key);
	}

	/** Reloads the cache of the key; an Exception when no loader has that name. */
	public static void reload(String key) throws Exception {
		AbstractCache cache = getLoader(key == null ? null : key.trim()).getCacheInstance();
		synchronized (cache) {
			cache.clear();
			cache.load(new Transaction());
		}
		ARE.getLog(CacheLoaderFactory.class).info("Cache " + key + " reloaded");
	}

	private static synchronized AbstractLoader getLoader(String key) throws Exception {
		AbstractLoader loader = loaders.get(key);
		if (loader == null) {
			String cls = settings().get(key);
			if (cls == null)
				throw new Exception("No cache loader named " + key + " in " + SETTINGS);
			loader = (AbstractLoader) Class.forName(cls).getDeclaredConstructor().newInstance();
			loaders.put(key, loader);
		}
		return loader;
	}

	private static synchronized Map<String, String> settings() throws Exception {
		if (classes == null) {
			Map<String, String> read = new TreeMap<String, String>();
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null)
				cl = CacheLoaderFactory.class.getClassLoader();
			try (InputStream in = cl.getResourceAsStream(SETTINGS)) {
				if (in != null) {
					Properties p = new Properties();
					p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
					for (String name : p.stringPropertyNames())
						read.put(name.trim(), p.getProperty(name).trim());
				}
			}
			classes = read;
		}
		return classes;
	}
}
