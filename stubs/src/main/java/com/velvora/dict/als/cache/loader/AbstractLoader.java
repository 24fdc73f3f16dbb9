/*
 * Stand-in for the vendor runtime's cache loader base: names the cache a CacheLoaderFactory key
 * reloads.
 */
package com.velvora.dict.als.cache.loader;

import com.velvora.dict.als.cache.AbstractCache;

public abstract class AbstractLoader {

	public abstract AbstractCache getCacheInstance();
}
