/*
 * Starts the real web app in embedded Jetty once for the class and calls each kind of endpoint.
 * These cover JSON over HTTP, SOAP with WSDL, the length-prefixed socket protocol, the management
 * console actions, disabling and enabling a service, development-mode file reads and saves, and
 * edits of service metadata. startWebApp and freePort are public and also used by
 * WebAppClientTest. Responses are checked as text with assertField, not parsed.
 */
package com.velvora.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts src/main/webapp (its real web.xml) in an embedded Jetty on loopback ports and calls each endpoint once.
 */
public class WebAppTest {

	private static final String LIST = "osf.management.getServiceList";
	/**
	 * The test service that the disable and metadata tests change and then restore.
	 */
	private static final String PING = "webtest.echo.ping";
	private static Server server;
	private static String base;
	private static int socketPort;

	@BeforeAll
	static void start() throws Exception {
		socketPort = freePort();
		server = startWebApp(socketPort, null);
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/velvora";
	}

	/**
	 * Starts src/main/webapp (its real web.xml) in an embedded Jetty on a free loopback port, with the
	 * socket server on socketPort and, when files is given, the file servlet's root there.
	 */
	public static Server startWebApp(int socketPort, File files) throws Exception {
		// A temporary properties file with this port, handed to the osfsocket servlet in place of
		// its usual configuration.
		File socketConfig = File.createTempFile("socket", ".properties");
		socketConfig.deleteOnExit();
		Files.write(socketConfig.toPath(), ("port=" + socketPort + "\nsocketType=socket\n").getBytes(StandardCharsets.ISO_8859_1));
		// Port 0 lets the system pick a free loopback port; callers read it from the connector
		// after start.
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		// AnnotationConfiguration is placed before JettyWebXmlConfiguration so annotations in the
		// app are processed as well.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		// startWebapp runs after web.xml has defined the servlets but before they start. The init
		// parameters must therefore be set before super.startWebapp().
		WebAppContext app = new WebAppContext("src/main/webapp", "/velvora") {
			@Override
			protected void startWebapp() throws Exception {
				// the socket server gets a free port instead of the one in osfconfig/socket.properties
				getServletHandler().getServlet("osfsocket").setInitParameter("socketServer.configFile", socketConfig.getAbsolutePath());
				if (files != null)
					getServletHandler().getServlet("osffile").setInitParameter("rootPath", files.getAbsolutePath());
				super.startWebapp();
			}
		};
		// Classes on the test's own classpath are loaded from it before the webapp's own.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		return server;
	}

	/**
	 * Binds port 0, reads the port and closes the socket; the port is free on return but is not
	 * reserved.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void jsonOverHttp() throws IOException {
		String res = http("POST", "/service", message(LIST));
		assertField(res, "responseCode", "0");
		assertField(res, "serviceCode", LIST);
		// GET on /service must still answer 200, with the body "Not support".
		assertEquals("Not support", http("GET", "/service", null));
	}

	@Test
	void soapAndWsdl() throws IOException {
		String wsdl = http("GET", "/ws?wsdl", null);
		// The WSDL must list the getServiceList operation and its request element, named after the
		// service code.
		assertTrue(wsdl.contains("name=\"getServiceList\"") && wsdl.contains("OsfManagementGetServiceListRequest"), wsdl);
		String res = http("POST", "/ws/osf/management", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><OsfManagementGetServiceListRequest><sysHead/><appHead/><reqBody/></OsfManagementGetServiceListRequest>"
				+ "</soapenv:Body></soapenv:Envelope>");
		// The service list in the SOAP answer must include PING.
		assertTrue(res.contains("<responseCode>0</responseCode>") && res.contains(PING), res);
	}

	@Test
	void socket() throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), socketPort)) {
			byte[] req = message(LIST).getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			// Each frame is the body length as eight zero-padded ASCII digits, then the UTF-8
			// body; a 120-byte body is sent after "00000120". The answer uses the same framing.
			out.write(String.format("%08d", req.length).getBytes(StandardCharsets.US_ASCII));
			out.write(req);
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] len = new byte[8];
			in.readFully(len);
			byte[] res = new byte[Integer.parseInt(new String(len, StandardCharsets.US_ASCII))];
			in.readFully(res);
			assertField(new String(res, StandardCharsets.UTF_8), "responseCode", "0");
		}
	}

	@Test
	void console() throws IOException {
		assertTrue(http("GET", "/osf", null).contains("id=\"tree\""));
		// The query "ping" must narrow the tree to PING and leave LIST out.
		String tree = manage("servicetree&queryStr=ping", null);
		assertField(tree, "code", PING);
		assertTrue(tree.contains("/osfmanagement/service/serviceinfo.jsp?serviceCode=" + PING) && !tree.contains(LIST), tree);
		assertField(manage("servicemetaattr&codeOrName=" + PING, null), "code", PING);
		assertField(manage("servicemetapart&codeOrName=" + PING, null), "name", "text");
		// message ends with an empty body "{}}", so replacing that text puts codeOrName into the
		// body.
		String byCode = message("osf.management.serviceMetaAttr").replace("{}}", "{\"codeOrName\":\"" + PING + "\"}}");
		assertField(http("POST", "/service", byCode), "code", PING);
		assertField(http("POST", "/service", byCode.replace("serviceMetaAttr", "serviceMetaPart")), "name", "text");
		assertField(manage("reload", null), "message", "重载成功");
		// a url that no server registered in ZooKeeper (none here) is not read from
		assertField(manage("servletruntimeinfo&url=" + URLEncoder.encode(base + "/service", "UTF-8"), null), "message",
				"集群中没有URL为" + base + "/service的服务器");
	}

	@Test
	void disabledService() throws IOException {
		try {
			// A disabled service must answer OSFS0071; finally enables it again so later calls to
			// PING succeed.
			assertField(manage("setserviceenabled&enabled=false&serviceCode=" + PING, null), "message", "服务已禁用");
			assertField(http("POST", "/service", message(PING)), "responseCode", "OSFS0071");
		} finally {
			assertField(manage("setserviceenabled&enabled=true&serviceCode=" + PING, null), "message", "服务已启用");
		}
		assertField(http("POST", "/service", message(PING)), "responseCode", "0");
	}

	@Test
	void developmentModeFiles() throws Exception {
		assertTrue(manage("configfiles", null).contains("web.xml"));
		String webXml = new File("src/main/webapp/WEB-INF/web.xml").getAbsolutePath();
		// Reading a file inside WEB-INF must succeed.
		assertTrue(manage("getfile&file=" + URLEncoder.encode(webXml, "UTF-8"), null).contains("MicroServiceServlet"));
		// files outside WEB-INF, the folder configfiles lists (for the services: outside the working folder), are neither
		// read nor written
		assertTrue(manage("getfile&file=" + URLEncoder.encode(new File("pom.xml").getAbsolutePath(), "UTF-8"), null).contains("\"content\":\"失败"));
		// Three files: one in WEB-INF, one in target under the working folder, and one in the
		// system temp folder. The console may save the first and the service the second; neither
		// may save the third, which stays empty.
		File saved = File.createTempFile("saved", ".xml", new File("src/main/webapp/WEB-INF"));
		File inWorkingFolder = File.createTempFile("saved", ".xml", new File("target"));
		File outside = File.createTempFile("saved", ".xml");
		try {
			assertField(saveFile(saved, false), "message", "保存成功");
			assertEquals("<a>saved</a>", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
			assertField(saveFile(inWorkingFolder, true), "message", "保存成功");
			assertEquals("<a>saved</a>", new String(Files.readAllBytes(inWorkingFolder.toPath()), StandardCharsets.UTF_8));
			assertTrue(saveFile(outside, false).contains("\"message\":\"失败"));
			assertTrue(saveFile(outside, true).contains("\"message\":\"失败"));
			assertEquals(0, outside.length());
		} finally {
			saved.delete();
			inWorkingFolder.delete();
			outside.delete();
		}

		// nanoTime makes the label new on each run, so the file check cannot match an earlier run.
		String label = "Ping " + System.nanoTime();
		assertField(manage("saveServiceMeta&serviceCode=" + PING,
				"{\"service\":{\"label\":\"" + label + "\"},\"field\":{\"reqbody@text@label\":\"Text of " + label + "\"}}"), "message", "保存成功");
		// The saved metadata is checked in the classpath copy of osf_webtest.xml.
		File xml = new File(WebAppTest.class.getResource("/osf/osf_webtest.xml").toURI());
		String content = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		assertTrue(content.contains("\"" + label + "\"") && content.contains("\"Text of " + label + "\""), content);
	}

	@Test
	void consoleSetsTheServiceMethod() throws IOException {
		String method = "com.velvora.osf.innerservice.ManagementService.testOW";
		try {
			// Sets the method to the name with "2" appended and checks it is read back; finally
			// restores the original, after which PING must still answer "0".
			manage("saveServiceMeta&serviceCode=" + PING, "{\"service\":{\"method\":\"" + method + "2\"},\"field\":{}}");
			assertField(manage("servicemetaattr&codeOrName=" + PING, null), "method", method + "2");
		} finally {
			manage("saveServiceMeta&serviceCode=" + PING, "{\"service\":{\"method\":\"" + method + "\"},\"field\":{}}");
		}
		assertField(http("POST", "/service", message(PING)), "responseCode", "0");
	}

	/** Saves "<a>saved</a>" to file through the console's savefile action or the service osf.management.saveFile. */
	private static String saveFile(File file, boolean service) throws IOException {
		// Backslashes become slashes so Windows paths stay valid inside the JSON string.
		String body = "{\"file\":\"" + file.getAbsolutePath().replace("\\", "/") + "\",\"content\":\"<a>saved</a>\"}";
		// The service path swaps the empty body of message for the file and content body.
		return service ? http("POST", "/service", message("osf.management.saveFile").replace("{}}", body + "}")) : manage("savefile", body);
	}

	private static String message(String serviceCode) {
		return "{\"sysHead\":{\"serviceCode\":\"" + serviceCode + "\"},\"appHead\":{},\"body\":{}}";
	}

	private static String manage(String action, String body) throws IOException {
		return http("POST", "/osfmanagement?action=" + action, body);
	}

	private static String http(String method, String path, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 fails the test, with the path as message.
		assertEquals(200, c.getResponseCode(), path);
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static void assertField(String json, String name, String value) {
		// Matches the quoted name, a colon, then the value with optional quotes, followed by ",",
		// "}" or "]". For value "0", a response with "05" does not match because "5" is not one of
		// those.
		assertTrue(Pattern.compile("\"" + name + "\"\\s*:\\s*\"?" + Pattern.quote(value) + "\"?[,}\\]]").matcher(json).find(), json);
	}
}
