/*
 * Starts one shared string-payload server model with the monitor on, four guard listeners and a
 * regex filter on the service name, then drives it without sockets: each call builds a JSON
 * request, hands it to the model's service method with a chosen client address and reads
 * responseCode back from the answer's sysHead. The hold and release helpers use GuardTestService's
 * two semaphores so a call can be kept running while a test inspects the monitor. Only the socket
 * test starts a real server and speaks its length-prefixed framing over loopback.
 */
package com.velvora.osf.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.Json;
import com.velvora.osf.OSFConfig;
import com.velvora.osf.OSFContext;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.runtime.ServiceRuntime;
import com.velvora.osf.server.StringPayloadServerModel;
import com.velvora.osf.server.StringPayloadSocketServer;

/**
 * The request guards (IPFilter with osfconfig/ipfilter.properties, OrgIdFilter, ClientSystemIdFilter,
 * BaseValidatorListener with osfconfig/validateReg.properties), the per-server and the osf.xml service
 * filters, URLHandler and the monitor, on the services of osf/osf_guardtest.xml. Its server and call
 * helpers serve the other server-model tests of this module.
 */
public class GuardTest {
	/**
	 * A ready sysHead member naming client system sysA; tests pass it as the head argument,
	 * sometimes with more members appended after a comma.
	 */
	static final String SYS_A = "\"clientSystemId\":\"sysA\"";
	/**
	 * Loopback address used as the client address; the tests expect it to pass the IP filter for
	 * sysA.
	 */
	public static final String GOOD = "127.0.0.1";
	/**
	 * Shared by every test of the class, so the monitor's counters carry calls from other tests;
	 * the monitor test therefore compares differences, not absolute counts.
	 */
	static StringPayloadServerModel server;

	@BeforeAll
	static void start() throws Exception {
		// Only services whose name attribute matches test.guard.* stay in this server, which is
		// why test.other.Echo.echo later answers OSFS0051.
		server = server("guardtest", "server.monitorEnabled", "true", "server.listeners",
				"{com.velvora.osf.common.IPFilter,com.velvora.osf.common.OrgIdFilter,"
						+ "com.velvora.osf.common.ClientSystemIdFilter,com.velvora.osf.common.BaseValidatorListener}",
				"server.regexFilter.attributeName", "name", "server.regexFilter.regex", "test\\.guard\\..*");
	}

	@AfterAll
	static void stop() {
		// Runs once after all tests, ending the model started in start.
		server.destroy();
	}

	public static StringPayloadServerModel server(String name, String... settings) throws Exception {
		Properties p = new Properties();
		p.setProperty("serverName", name);
		p.setProperty("messagePacker.class", "com.velvora.osf.packer.JSONPacker");
		// Settings are read as key and value pairs, settings[i] then settings[i + 1]; an odd count
		// reaches past the array's end on the last key.
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		// The JSONPacker set above lets call send and decode plain JSON text.
		return new StringPayloadServerModel(p);
	}

	/** The answer's sysHead to a call of service from client address ip; head and body are JSON members. */
	public static Json call(StringPayloadServerModel server, String ip, String service, String head, String body)
			throws Exception {
		// For service a.b, head SYS_A and body "" this yields
		// {"sysHead":{"serviceName":"a.b","clientSystemId":"sysA"},"body":{}}; an empty head adds
		// no comma, so the JSON stays valid.
		String request = "{\"sysHead\":{\"serviceName\":\"" + service + "\"" + (head.isEmpty() ? "" : "," + head)
				+ "},\"body\":{" + body + "}}";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OSFContext context = server.createOSFContext();
		// Setting the address on the context lets the guards see ip without a socket connection.
		context.setClientAddress(ip);
		server.service(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), out, context);
		return JsonDecoder.decode(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJson("sysHead");
	}

	static String code(String ip, String service, String head, String body) throws Exception {
		return (String) call(server, ip, service, head, body).getValue("responseCode");
	}

	/** Starts a call of test.guard.Echo.hold in another thread; returns once the service runs. */
	static Thread hold(StringPayloadServerModel server) throws Exception {
		// The call runs in its own thread because hold blocks until release is called.
		Thread t = new Thread(() -> {
			try {
				call(server, GOOD, "test.guard.Echo.hold", SYS_A, "");
			} catch (Exception e) {
				// Wrapped because a Runnable can not throw the checked exception of call.
				throw new IllegalStateException(e);
			}
		});
		t.start();
		// Waits up to ten seconds for the service's entered permit, so on return the call is known
		// to be inside the service.
		assertTrue(GuardTestService.entered.tryAcquire(10, TimeUnit.SECONDS));
		return t;
	}

	static void release(Thread held) throws InterruptedException {
		GuardTestService.release.release();
		// Joining waits until the answer is written, so counters read afterwards include the
		// finished call.
		held.join();
	}

	@Test
	void ipFilterPassesListedAddressesForTheirClientSystems() throws Exception {
		assertEquals("0", code(GOOD, "test.guard.Echo.echo", SYS_A, ""));
		assertEquals("0", code("10.9.9.9", "test.guard.Echo.echo", "", ""));
		assertEquals("0", code("10.8.8.45", "test.guard.Echo.echo", "", ""));
		// An address that is not an IPv4 address is refused like an unlisted one.
		assertEquals("OSFS0064", code("10x9x9x9", "test.guard.Echo.echo", "", ""));
		assertEquals("OSFS0064", code(GOOD, "test.guard.Echo.echo", "\"clientSystemId\":\"sysC\"", ""));
		assertEquals("OSFS0064", code("192.168.1.1", "test.guard.Echo.echo", SYS_A, ""));
	}

	@Test
	void ipFilterSeesTheSocketClientsAddress() throws Exception {
		int port;
		// Binding port 0 gets a port that is free at that moment; it is closed before the server
		// reuses it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Properties p = new Properties();
		p.setProperty("serverName", "guardsocket");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("server.listeners", "{com.velvora.osf.common.IPFilter}");
		p.setProperty("threadPoolSize", "1");
		p.setProperty("threadCoreSize", "1");
		StringPayloadSocketServer socketServer = new StringPayloadSocketServer(p);
		socketServer.start();
		// the only worker waits on an idle connection; the call is answered all the same
		try (Socket idle = new Socket(InetAddress.getLoopbackAddress(), port);
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// A read timeout makes a never-answered call fail the test instead of hanging it.
			socket.setSoTimeout(10000);
			byte[] request = ("{\"sysHead\":{\"serviceName\":\"test.guard.Echo.echo\"," + SYS_A + "}}").getBytes(StandardCharsets.UTF_8);
			// Each frame is the body length as eight ASCII digits, e.g. 57 bytes gives 00000057,
			// followed by the UTF-8 body.
			socket.getOutputStream().write(String.format("%08d", request.length).getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().write(request);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] length = new byte[8];
			in.readFully(length);
			// The answer uses the same framing: eight digits, then that many bytes.
			byte[] answer = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII))];
			in.readFully(answer);
			assertEquals("0", JsonDecoder.decode(new String(answer, StandardCharsets.UTF_8)).getJson("sysHead").getValue("responseCode"));
		} finally {
			// In finally so the server stops even when an assertion fails.
			socketServer.shutdown();
		}
	}

	@Test
	void orgIdAndClientSystemIdMustBeInTheServiceLists() throws Exception {
		assertEquals("0", code(GOOD, "test.guard.Echo.org", SYS_A + ",\"orgId\":\"0200\"", ""));
		// A missing orgId answers OSFS0061, one not in the service's list OSFS0062.
		assertEquals("OSFS0061", code(GOOD, "test.guard.Echo.org", SYS_A, ""));
		assertEquals("OSFS0062", code(GOOD, "test.guard.Echo.org", SYS_A + ",\"orgId\":\"0300\"", ""));
		assertEquals("0", code(GOOD, "test.guard.Echo.sys", SYS_A, ""));
		assertEquals("OSFS0061", code("10.9.9.9", "test.guard.Echo.sys", "", ""));
		assertEquals("OSFS0062", code(GOOD, "test.guard.Echo.sys", "\"clientSystemId\":\"sysB\"", ""));
	}

	@Test
	void filtersDropServicesAndUrlHandlerNamesThem() throws Exception {
		assertEquals("OSFS0051", code(GOOD, "test.other.Echo.echo", SYS_A, ""));
		assertEquals("OSFS0042", code(GOOD, "test.guard.Hidden.echo", SYS_A, ""));
		// URLHandler derives the url from the service name, lower-cased with dots as slashes plus
		// .osrv; a service whose url is given keeps it.
		assertEquals("/test/guard/echo/echo.osrv", ServiceManager.getServiceMeta("test.guard.Echo.echo").getAttribute("url"));
		assertEquals("/given.osrv", ServiceManager.getServiceMeta("test.guard.Echo.url").getAttribute("url"));
	}

	@Test
	void validatorRefusesEachBrokenFieldRule() throws Exception {
		String[] names = { "code", "amount", "rate", "kind", "phone" };
		String[] good = { "\"AB12\"", "0", "1", "\"C,D\"", "\"13800138000\"" };
		// Each pair replaces one field of the good body, so every refusal is caused by that field
		// alone.
		String[][] bad = { { "code", "\"\"" }, { "code", "\"ABCDE\"" }, { "code", "\"ab\"" }, { "amount", "-1" },
				{ "amount", "1000" }, { "rate", "0" }, { "rate", "1.5" }, { "kind", "\"E\"" }, { "phone", "\"123\"" } };
		assertEquals("0", code(GOOD, "test.guard.Echo.check", SYS_A, body(names, good, "", "")));
		for (String[] b : bad) {
			Json head = call(server, GOOD, "test.guard.Echo.check", SYS_A, body(names, good, b[0], b[1]));
			assertEquals("OSFS1100", head.getValue("responseCode"), b[0] + "=" + b[1]);
			// The refusal message must name the broken field.
			assertTrue(((String) head.getValue("responseMessage")).contains(b[0]), (String) head.getValue("responseMessage"));
		}
	}

	static String body(String[] names, String[] values, String name, String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++)
			sb.append(i > 0 ? "," : "").append('"').append(names[i]).append("\":").append(names[i].equals(name) ? value : values[i]);
		return sb.toString();
	}

	@Test
	void monitorCountsRunningOkAndFailedCalls() throws Exception {
		ServiceRuntime org = server.getMonitor().getServiceRuntime("test.guard.Echo.org");
		// Counts are taken first because earlier tests may already have called this service on the
		// shared server.
		int total = org.getTotalCount(), failed = org.getFailedCount();
		code(GOOD, "test.guard.Echo.org", SYS_A + ",\"orgId\":\"0100\"", "");
		// Without orgId the call is refused, counting once in total and once in failed.
		code(GOOD, "test.guard.Echo.org", SYS_A, "");
		assertEquals(total + 2, org.getTotalCount());
		assertEquals(failed + 1, org.getFailedCount());
		ServiceRuntime held = server.getMonitor().getServiceRuntime("test.guard.Echo.hold");
		Thread t = hold(server);
		// The held call is still inside the service, so it counts as running.
		assertEquals(1, held.getRunningCount());
		release(t);
		assertEquals(0, held.getRunningCount());
		// Only this test calls hold on the shared server, so exactly one ok call is expected.
		assertEquals(1, held.getOkCount());
	}

	@Test
	void serviceHandlersFailOnEveryLoadWhileOneOfThemCannotBeBuilt() {
		OSFConfig config = new OSFConfig();
		config.setServiceHandlerClasses("{com.velvora.osf.common.URLHandler,com.velvora.osf.common.NoSuchHandler}");
		// Called twice to show the failure repeats on each call, not only the first.
		assertThrows(RuntimeException.class, config::getServiceHanlder);
		assertThrows(RuntimeException.class, config::getServiceHanlder);
	}

	@Test
	void validatorMatchesNumbersAgainstRegexAndRegexRef() throws Exception {
		String good = "\"code\":\"AB\",\"kind\":\"A\",";
		assertEquals("0", code(GOOD, "test.guard.Echo.check", SYS_A, good + "\"count\":12.5,\"share\":0.5"));
		// A negative count or share is refused while 12.5 and 0.5 pass.
		assertEquals("OSFS1100", code(GOOD, "test.guard.Echo.check", SYS_A, good + "\"count\":-1"));
		assertEquals("OSFS1100", code(GOOD, "test.guard.Echo.check", SYS_A, good + "\"share\":-1"));
	}
}
