/*
 * Drives CacheService through AlsServer with the placeholder user "u" and organisation "o": one
 * test reloads a single named cache and then every cache, the other checks the failure codes for
 * bad keys.
 */
package com.velvora.app.als;

import static com.velvora.app.als.AlsServer.call;
import static com.velvora.app.als.AlsServer.code;
import static com.velvora.app.als.AlsServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** CacheService over the loaders of dict/cacheloaders.properties. */
class CacheServiceTest {

	@Test
	void reloadsOneCacheOrAll() throws Exception {
		ok("CacheService.reload", "u", "o", "{\"key\":\"AWEDataWindow\"}");
		ok("CacheService.reloadAll", "u", "o", "{}");
	}

	@Test
	void refusesAnEmptyKeyAndReportsAnUnknownOne() throws Exception {
		// The two failures are told apart by code: an empty key is expected as BIZE9999, an
		// unknown cache name as the generic 999.
		assertEquals("BIZE9999", code(call("CacheService.reload", "u", "o", "{\"key\":\"\"}")));
		assertEquals("999", code(call("CacheService.reload", "u", "o", "{\"key\":\"NoSuchCache\"}")));
	}
}
