/*
 * Builds one StringPayloadServerModel once, with the server-side JSONPacker named by class. call()
 * packs a request with the client's JSONPacker and feeds the bytes to server.service as a stream.
 * It then unpacks what the server wrote, so no socket or HTTP connection is used. callSession()
 * instead sends raw JSON text and names the service on the context. Both encode and decode the
 * bytes as UTF-8.
 */
package com.velvora.osf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.osf.OSFContext;
import com.velvora.osf.server.StringPayloadServerModel;

/**
 * A request in the client's JSON wire format, through 002's server model (packer.JSONPacker,
 * service engine), answered and decoded by the client's JSONPacker.
 */
class JSONWireTest {

	static StringPayloadServerModel server;
	static JSONPacker packer;

	@BeforeAll
	static void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("serverName", "wiretest");
		// Without this property the server would not read the client's JSON wire format; it is
		// given as a class name.
		p.setProperty("messagePacker.class", "com.velvora.osf.packer.JSONPacker");
		server = new StringPayloadServerModel(p);
		packer = new JSONPacker(new HttpClient());
	}

	static ServiceMessage<?> call(ServiceMessage<?> request) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each call gets a new context from the server, and the text is encoded as UTF-8 both
		// ways, so non-ASCII values survive the round trip.
		server.service(new ByteArrayInputStream(packer.pack(request).getBytes(StandardCharsets.UTF_8)), out,
				server.createOSFContext());
		return packer.unpack(new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	@Test
	void declaredBodyFieldsGoThereAndBack() throws Exception {
		JsonObject body = Json.createObject();
		body.putElement("name", "Loan A");
		body.putElement("amount", 1250.5);
		body.putElement("active", true);
		// echo copies back whatever the request body holds, so a field that is absent in the
		// answer, as asserted below, was dropped before the service ran.
		body.putElement("undeclared", "x");
		ServiceMessage<?> res = call(new HttpClient().createRequestMessage("test.wire.Echo.echo", body));
		assertEquals("0", res.getSysHead().getResponseCode());
		assertEquals("Loan A", res.getBody().getValue("name"));
		// assertEquals here compares objects, so the decoded amount must be a Double equal to
		// 1250.5, not another number type.
		assertEquals(1250.5, res.getBody().getValue("amount"));
		assertEquals(Boolean.TRUE, res.getBody().getValue("active"));
		assertNull(res.getBody().getValue("undeclared"));
	}

	@Test
	void unknownOrMissingServiceIsRefused() throws Exception {
		ServiceMessage<?> res = call(new HttpClient().createRequestMessage("test.wire.Echo.nothing", Json.createObject()));
		// An unknown service id gives OSFS0042, while a message with no service code at all gives
		// OSFS0041.
		assertEquals("OSFS0042", res.getSysHead().getResponseCode());
		res = call(new ServiceMessage<Json>());
		assertEquals("OSFS0041", res.getSysHead().getResponseCode());
	}

	/** As MicroServiceServlet calls it for a .serv path: the service id is on the session. */
	static ServiceMessage<?> callSession(String serviceId, String request) throws Exception {
		OSFContext context = server.createOSFContext();
		// The context's service id takes the place of the serviceCode that call() sends in
		// sysHead.
		context.setServiceId(serviceId);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		server.service(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), out, context);
		return packer.unpack(new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	@Test
	void serviceNamedByTheSessionIsAnswered() throws Exception {
		// The request has no sysHead at all, so the service can only come from the context.
		ServiceMessage<?> res = callSession("test.wire.Echo.echo", "{\"body\":{\"name\":\"Loan A\"}}");
		assertEquals("0", res.getSysHead().getResponseCode());
		assertEquals("Loan A", res.getBody().getValue("name"));
		res = callSession("test.wire.Echo.echo", "{\"sysHead\":{\"serviceCode\":\"test.wire.Echo.nothing\"},\"body\":{}}");
		// When sysHead names a different service from the context, the test only requires some
		// response code, not which of the two wins.
		assertNotNull(res.getSysHead().getResponseCode());
	}
}
