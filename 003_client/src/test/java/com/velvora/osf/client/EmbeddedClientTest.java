/*
 * EmbeddedClient is tried three ways in order: a running server found by name, a server of
 * osf.xml, and a server built from a properties file. Each client goes through echo(), which sends
 * name "Loan B" to test.wire.Echo.echo and expects it back. The osf.xml and file cases also check
 * that their server is registered by name after the first call.
 */
package com.velvora.osf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.osf.server.ServerModel;
import com.velvora.osf.server.StringPayloadServerModel;

/**
 * EmbeddedClient runs a service in this JVM on a running server found by name, on a server of
 * osf.xml's &lt;servers&gt;, and on a server built from an embeddedServerConfig file.
 */
class EmbeddedClientTest {

	/**
	 * The server's response message is used as the assertion text, so a failed call shows why it
	 * failed.
	 */
	static String echo(EmbeddedClient client) {
		JsonObject body = Json.createObject();
		body.putElement("name", "Loan B");
		ServiceMessage<?> res = client.callService(client.createRequestMessage("test.wire.Echo.echo", body));
		assertEquals("0", res.getSysHead().getResponseCode(), res.getSysHead().getResponseMessage());
		return (String) res.getBody().getValue("name");
	}

	@Test
	void runsAServiceOnANamedOrConfiguredServer() throws Exception {
		Properties p = new Properties();
		p.setProperty("serverName", "running");
		StringPayloadServerModel running = new StringPayloadServerModel(p);
		EmbeddedClient byRunning = new EmbeddedClient();
		// The name must equal the serverName of a server model already created in this JVM.
		byRunning.setEmbeddedServer("running");
		assertEquals("Loan B", echo(byRunning));
		// Destroyed so that the named server does not stay registered after this case.
		running.destroy();

		// The osfxml server is absent before the first call and present after it, so creating the
		// client or making the call builds it.
		assertNull(ServerModel.getLocalServer("osfxml"));
		EmbeddedClient byOsfXml = (EmbeddedClient) OSFClientManager.newClient("embedded;embeddedServer=osfxml");
		assertEquals("Loan B", echo(byOsfXml));
		assertNotNull(ServerModel.getLocalServer("osfxml"));

		EmbeddedClient byFile = new EmbeddedClient(EmbeddedClientTest.class);
		byFile.setEmbeddedServerConfig("osfconfig/embedded.properties");
		assertEquals("Loan B", echo(byFile));
		// fromfile must therefore be the serverName set inside osfconfig/embedded.properties.
		assertNotNull(ServerModel.getLocalServer("fromfile"));
	}
}
