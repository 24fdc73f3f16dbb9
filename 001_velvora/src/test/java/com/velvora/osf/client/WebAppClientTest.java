/*
 * Runs the client library against the real web app in embedded Jetty. start takes a free socket
 * port and a temporary file root, starts the app through WebAppTest.startWebApp and reads back the
 * HTTP port the connector bound. Tests build clients from an osfclients XML file, from a URL list
 * and directly, and expect response code "0" from the service list. They also check asynchronous
 * calls, ports where nothing listens, and file upload and download. stop shuts down the client
 * manager, then the server.
 */
package com.velvora.osf.client;

import static com.velvora.web.WebAppTest.freePort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.OperationContext;
import com.velvora.are.lang.json.Json;
import com.velvora.web.WebAppTest;

/**
 * The client library against src/main/webapp (its real web.xml) in an embedded Jetty, with the
 * socket server and the file servlet's root on free places (started by WebAppTest.startWebApp).
 */
class WebAppClientTest {

	/**
	 * A service the app always registers; every call in this class uses it with an empty body.
	 */
	private static final String LIST = "osf.management.getServiceList";
	private static Server server;
	private static String http, socket;
	private static File files;

	@BeforeAll
	static void start() throws Exception {
		int socketPort = freePort();
		socket = "socket://127.0.0.1:" + socketPort;
		files = Files.createTempDirectory("osffiles").toFile();
		server = WebAppTest.startWebApp(socketPort, files);
		// The connector was bound to port 0, so the real port is only known after the server has
		// started.
		http = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/velvora/service";
	}

	@AfterAll
	static void stop() throws Exception {
		OSFClientManager.getManager().shutdown();
		server.stop();
	}

	static String code(OSFClient client) {
		// Builds a request for LIST with an empty JSON body, sends it synchronously and returns
		// the sysHead response code.
		return client.callService(client.createRequestMessage(LIST, Json.createObject())).getSysHead().getResponseCode();
	}

	@Test
	void managerBuildsClientsFromOsfclientsXmlAndFromUrls() throws Exception {
		File xml = File.createTempFile("osfclients", ".xml");
		xml.deleteOnExit();
		// Two clients: "web" over HTTP, which is the default, and "sock" over the socket server.
		Files.write(xml.toPath(), ("<osfclients defaultClientName=\"web\">\n"
				+ "<client clientName=\"web\" type=\"osfserver\" url=\"" + http + "\"/>\n"
				+ "<client clientName=\"sock\" type=\"osfserver\" url=\"" + socket + "\" readTimeout=\"30000\"/>\n"
				+ "</osfclients>").getBytes(StandardCharsets.UTF_8));
		// The property points the manager at this file. The shutdown that follows drops any
		// manager built earlier, so the next lookup reads this file.
		System.setProperty(OSFClientManager.OSF_CLIENT_CONFIG, xml.getAbsolutePath());
		try {
			OSFClientManager.getManager().shutdown();
			assertEquals("0", code(OSFClient.getDefaultClient()));
			assertEquals("0", code(OSFClient.getClient("sock")));
		} finally {
			// Cleared in finally so later tests do not read this temporary configuration.
			System.clearProperty(OSFClientManager.OSF_CLIENT_CONFIG);
		}
		// Each URL carries its client name after ";clientName="; the default client and "us" must
		// both answer.
		OSFClientManager.initManager("u", Arrays.asList(http + ";clientName=u", socket + ";clientName=us"));
		assertEquals("0", code(OSFClient.getDefaultClient()));
		assertEquals("0", code(OSFClient.getClient("us")));
	}

	@Test
	void httpAndSocketClientsCallAService() throws Exception {
		// Sets the calling user to u1; the server is expected to echo it as userId in the response
		// sysHead.
		OperationContext.setContextInfo("op1", "u1", null, "zh_CN", "org1", null, null, null, null, null, null);
		try {
			for (String url : new String[] { http, socket }) {
				OSFClient c = OSFClientManager.newClient(url);
				assertEquals("0", code(c), url);
				ServiceMessage<?> res = c.callService(c.createRequestMessage(LIST, Json.createObject()), null);
				assertEquals("0", res.getSysHead().getResponseCode(), url);
				assertEquals("u1", res.getSysHead().getUserId(), url);
				CompletableFuture<ServiceMessage<?>> answer = new CompletableFuture<>();
				// The callback completes the future with the response; get waits at most 30
				// seconds.
				c.asynCallService(c.createRequestMessage(LIST, Json.createObject()), (r, ctx) -> answer.complete(r));
				assertEquals("0", answer.get(30, TimeUnit.SECONDS).getSysHead().getResponseCode(), url);
			}
		} finally {
			OperationContext.clear();
		}
		// freePort closes its socket again, so nothing listens on these ports; both client kinds
		// must report OSFS2000 rather than throw.
		for (String url : new String[] { "http://127.0.0.1:" + freePort() + "/velvora/service", "socket://127.0.0.1:" + freePort() }) {
			assertEquals("OSFS2000", code(OSFClientManager.newClient(url)), url);
		}
	}

	@Test
	void httpClientUploadsAndDownloadsAFile() throws Exception {
		HttpClient c = new HttpClient();
		c.setUrl(http);
		byte[] content = "a file of the client test\n".getBytes(StandardCharsets.UTF_8);
		// The second path has non-ASCII folder and file names. Each upload must land under the
		// file root at the same relative path, and download it back unchanged.
		for (String path : new String[] { "in/sub/a.txt", "报表/一月.txt" }) {
			c.upload(new ByteArrayInputStream(content), path, null);
			assertArrayEquals(content, Files.readAllBytes(new File(files, path).toPath()));
			ByteArrayOutputStream back = new ByteArrayOutputStream();
			c.download(path, back, null);
			assertArrayEquals(content, back.toByteArray(), path);
		}
	}

	@Test
	void httpClientNamesTheServiceByThePath() {
		HttpClient c = new HttpClient();
		c.setUrl(http);
		// With service id to URL on, the client names the service in the path; the call must still
		// succeed.
		c.setServiceId2Url("true");
		assertEquals("0", code(c));
	}
}
