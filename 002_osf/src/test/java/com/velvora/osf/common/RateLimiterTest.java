/*
 * Each test builds its own model through GuardTest.server with a rate-limit properties file from
 * the classpath and checks that a call over the limit throws OutOfLoadException instead of
 * answering, while calls within it answer 0.
 */
package com.velvora.osf.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.velvora.osf.ServiceManager;
import com.velvora.osf.server.OutOfLoadException;
import com.velvora.osf.server.StringPayloadServerModel;

/**
 * server.rateLimitConfig: over the limit the server model throws OutOfLoadException and writes no
 * answer (the servlet turns it into HTTP 403).
 */
class RateLimiterTest {

	static String code(StringPayloadServerModel server, String service) throws Exception {
		return (String) GuardTest.call(server, GuardTest.GOOD, service, "", "").getValue("responseCode");
	}

	@Test
	void serverThreadLimitRefusesWhileAllThreadsAreBusy() throws Exception {
		StringPayloadServerModel server = GuardTest.server("ratetest-server", "server.rateLimitConfig",
				"classpath:osfconfig/ratelimit-server.properties");
		// The test expects one held call to use up the server limit of
		// ratelimit-server.properties.
		Thread held = GuardTest.hold(server);
		try {
			assertThrows(OutOfLoadException.class, () -> code(server, "test.guard.Echo.echo"));
			ServiceManager.reloadServiceMetas(); // the running call keeps its server permit
		} finally {
			// Released in finally so the held thread ends even when an assertion fails.
			GuardTest.release(held);
		}
		// Once the held call ends its permit is free again and the next call is answered.
		assertEquals("0", code(server, "test.guard.Echo.echo"));
		server.destroy();
	}

	@Test
	void serviceRateLimitRefusesCallsOverTheServiceRate() throws Exception {
		StringPayloadServerModel server = GuardTest.server("ratetest-service", "server.rateLimitConfig",
				"classpath:osfconfig/ratelimit-service.properties");
		assertEquals("0", code(server, "test.guard.Echo.once"));
		// The second call of once in a row is over the service rate, while echo is still answered
		// because the limit is per service.
		assertThrows(OutOfLoadException.class, () -> code(server, "test.guard.Echo.once"));
		assertEquals("0", code(server, "test.guard.Echo.echo"));
		server.destroy();
	}
}
