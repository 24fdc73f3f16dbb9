/*
 * Stand-in for the vendor runtime's cache base: a cache that CacheLoaderFactory empties (clear)
 * and fills again (load) when it is reloaded.
 */
package com.velvora.dict.als.cache;

import com.velvora.awe.util.Transaction;

public abstract class AbstractCache {

	/** Fills the cache in the given transaction; false when it loads nothing now (loads on use). */
	public abstract boolean load(Transaction transaction) throws Exception;

	/** Empties the cache; this base keeps nothing. */
	public void clear() {
	}
}
