/*
 * Gives the cache framework the shared AWEDataWindowCache singleton as the cache this loader
 * serves.
 */
package com.velvora.osf.ow.common;

import com.velvora.dict.als.cache.AbstractCache;
import com.velvora.dict.als.cache.loader.AbstractLoader;

public class AWEDataWindowLoader extends AbstractLoader {

	@Override
	public AbstractCache getCacheInstance() {
		return AWEDataWindowCache.getInstance();
	}

}
