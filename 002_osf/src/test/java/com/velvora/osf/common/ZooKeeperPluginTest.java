package com.velvora.osf.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;

import com.velvora.osf.ServiceManager;
import com.velvora.osf.runtime.ZkServiceData;
import com.velvora.osf.server.StringPayloadServerModel;

/**
 * server.zkenabled with the monitor and syncLoadInfo on: a ZooKeeper server on a loopback port holds a node
 * per service that passes the server's filter (rootPath, serverWeight and syncLoadInfo from osfconfig/zkconfig.properties),
 * its counts synced after each call, removed on disable, written again on enable and dropped when the server
 * stops; a filtered service is refused.
 */
class ZooKeeperPluginTest {
	static final String ROOT = "/osftest/s1/", URL = "http://127.0.0.1:8080/osf/zktest";

	@Test
	void registersFilteredServicesAndFollowsDisableAndEnable() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		ZooKeeperServer zk = new ZooKeeperServer(dir, dir, 2000);
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		factory.startup(zk);
		String servers = "127.0.0.1:" + factory.getLocalPort();
		ServiceManager.getOSFConfig().getZKProperties().setProperty("servers", servers);
		ZkClient client = new ZkClient(servers, 5000, 5000);
		try {
			StringPayloadServerModel server = GuardTest.server("zktest", "server.monitorEnabled", "true", "server.zkenabled", "true",
					"server.zkurl", URL, "server.zkserverid", "s1", "server.filter.regex", "name=test\\.guard\\.Echo\\.(echo|org)");
			assertEquals(new HashSet<>(Arrays.asList("test.guard.Echo.echo", "test.guard.Echo.org")),
					new HashSet<>(client.getChildren("/osftest/s1")));
			ZkServiceData data = node(client, "test.guard.Echo.echo");
			assertEquals(URL, data.getUrl());
			assertEquals(3, data.getServerWeight());
			assertEquals("0", GuardTest.call(server, GuardTest.GOOD, "test.guard.Echo.echo", "", "").getValue("responseCode"));
			assertEquals(1, node(client, "test.guard.Echo.echo").getTotal());
			ZkServiceData socketServer = new ZkServiceData(); // a socket url has no path after its host
			socketServer.setUrl("socket://127.0.0.1:9090");
			String path = client.createEphemeralSequential(ROOT + "test.guard.Echo.org/", socketServer);
			assertTrue(server.getZkPlugin().getClusterServiceRuntimes().keySet().stream().anyMatch(k -> "127.0.0.1:9090 - s1".equals(k.getLabel())));
			client.delete(path);
			assertEquals("OSFS0051", GuardTest.call(server, GuardTest.GOOD, "test.guard.Echo.sys", "", "").getValue("responseCode"));
			ServiceManager.disableService("test.guard.Echo.echo");
			assertTrue(client.getChildren(ROOT + "test.guard.Echo.echo").isEmpty());
			ServiceManager.enableService("test.guard.Echo.echo");
			assertEquals(URL, node(client, "test.guard.Echo.echo").getUrl());
			server.destroy();
			assertTrue(client.getChildren(ROOT + "test.guard.Echo.org").isEmpty());
		} finally {
			ServiceManager.enableService("test.guard.Echo.echo"); // saved to the service file: leave it enabled
			client.close();
			factory.shutdown();
			zk.shutdown();
		}
	}

	static ZkServiceData node(ZkClient client, String service) {
		List<String> nodes = client.getChildren(ROOT + service);
		assertEquals(1, nodes.size());
		ZkServiceData data = client.readData(ROOT + service + "/" + nodes.get(0));
		assertEquals(service, data.getServiceId());
		return data;
	}
}
