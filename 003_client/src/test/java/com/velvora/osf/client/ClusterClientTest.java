/*
 * Starts one in-process ZooKeeper and two servers once for the whole class. start() puts the
 * ZooKeeper address into the shared OSF config before either server is created. The static urls
 * are shared by start(), LiveRule and the tests. Each test builds its own cluster clients from
 * client() or directly, and closes them itself. stop() shuts the servers down before ZooKeeper.
 */
package com.velvora.osf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.SerializableSerializer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.json.Json;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.runtime.ZkServiceData;
import com.velvora.osf.server.StringPayloadServerModel;
import com.velvora.osf.server.StringPayloadSocketServer;

/**
 * An in-process ZooKeeper holds the nodes that 002's ZooKeeperPlugin registers for two servers of
 * the id c1: a socket server that answers (LIVE) and a server model whose url nothing listens on
 * (DEAD). Cluster clients read those nodes and pick one by each load-balance rule.
 */
class ClusterClientTest {
	/**
	 * Both servers register this service id, so a call to it goes to whichever registered url the
	 * rule picks.
	 */
	static final String SERVICE = "test.wire.Echo.echo";
	/**
	 * live and dead are the socket urls registered by the two servers, and LiveRule returns live;
	 * zkservers is the host:port the cluster clients connect to.
	 */
	static String live, dead, zkservers;
	static ZooKeeperServer zk;
	static ServerCnxnFactory factory;
	static StringPayloadSocketServer liveServer;
	static StringPayloadServerModel deadServer;

	/** Picks the node of the server that answers. */
	public static class LiveRule implements ClusterClient.LoadBalanceRule {
		/**
		 * Ignores the list and always returns the live url, so every call routed by this rule is
		 * expected to answer 0.
		 */
		public String select(List<ZkServiceData> serverList) {
			return live;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		zk = new ZooKeeperServer(dir, dir, 2000);
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		factory.startup(zk);
		zkservers = "127.0.0.1:" + factory.getLocalPort();
		ServiceManager.getOSFConfig().getZKProperties().setProperty("servers", zkservers);
		// Both ports come from freePort(), but only live's port gets a listener. The dead server
		// model is never started as a socket server, so calls routed to its url fail with
		// OSFS2000.
		int port = freePort();
		live = "socket://127.0.0.1:" + port;
		dead = "socket://127.0.0.1:" + freePort();
		// The "port" property makes the socket server bind the same port that its registered url
		// names.
		liveServer = new StringPayloadSocketServer(server("clusterLive", live, "port", "" + port));
		liveServer.start();
		deadServer = new StringPayloadServerModel(server("clusterDead", dead));
	}

	/**
	 * Every server built here registers under the id c1 with its own url. The values in more are
	 * read as key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException at more[i +
	 * 1].
	 */
	static Properties server(String name, String url, String... more) {
		Properties p = new Properties();
		p.setProperty("serverName", name);
		p.setProperty("server.zkenabled", "true");
		p.setProperty("server.zkurl", url);
		p.setProperty("server.zkserverid", "c1");
		for (int i = 0; i < more.length; i += 2)
			p.setProperty(more[i], more[i + 1]);
		return p;
	}

	static int freePort() throws Exception {
		// Port 0 lets the OS choose a free loopback port; the socket closes on return, leaving the
		// port for a server to bind.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@AfterAll
	static void stop() {
		liveServer.shutdown();
		deadServer.destroy();
		factory.shutdown();
		zk.shutdown();
	}

	/**
	 * The url is split on ';'. osfserverid=c1 matches the servers' id, and zkrootPath is the root
	 * the nodes are read from; the rule text is appended as given, so it must be one key=value
	 * pair.
	 */
	static OSFClient client(String rule) throws Exception {
		// the url only chooses the delegate (SocketClient); the call goes to the url read from ZooKeeper
		return OSFClientManager.newClient("socket://127.0.0.1:1;type=cluster;zkservers=" + zkservers
				+ ";osfserverid=c1;zkrootPath=/osfclienttest;" + rule);
	}

	/**
	 * Makes the given number of calls on one fresh client and returns the response codes in call
	 * order, then closes the client.
	 */
	static List<String> codes(String rule, int calls) throws Exception {
		OSFClient c = client(rule);
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < calls; i++)
			codes.add(c.callService(c.createRequestMessage(SERVICE, Json.createObject())).getSysHead().getResponseCode());
		c.close();
		return codes;
	}

	@Test
	void picksARegisteredUrlByEachRule() throws Exception {
		// With two nodes, two round-robin calls should hit each server once, one "0" and one
		// OSFS2000; sorting removes the dependence on which comes first, because "0" sorts before
		// "O".
		List<String> roundRobin = codes("loadBalanceRule=RoundRobin", 2);
		roundRobin.sort(null);
		assertEquals(Arrays.asList("0", "OSFS2000"), roundRobin);
		HashSet<String> both = new HashSet<>(Arrays.asList("0", "OSFS2000"));
		// If each of the 30 picks were even, all of them landing on the same url would have odds
		// of about 2 in 2^30, so both codes are expected.
		assertEquals(both, new HashSet<>(codes("loadBalanceRule=Random", 30)));
		assertEquals(both, new HashSet<>(codes("loadBalanceRule=WeightRandom", 30)));
		// LeastConnection only has to be consistent: the 3 calls must all give the same code,
		// whichever server it favours.
		assertEquals(1, new HashSet<>(codes("loadBalanceRule=LeastConnection", 3)).size());
		assertEquals(Arrays.asList("0", "0"), codes("customerLoadBalanceRule=" + LiveRule.class.getName(), 2));
	}

	@Test
	void contextAndAsyncCallsGoThroughZooKeeper() throws Exception {
		// LiveRule is used so that both the synchronous and the asynchronous path can only answer
		// 0.
		OSFClient c = client("customerLoadBalanceRule=" + LiveRule.class.getName());
		ServiceMessage<?> req = c.createRequestMessage(SERVICE, Json.createObject());
		// The second argument is null here; the call is still expected to succeed.
		assertEquals("0", c.callService(req, null).getSysHead().getResponseCode());
		CompletableFuture<ServiceMessage<?>> answer = new CompletableFuture<>();
		// The callback completes the future. get waits at most 10 seconds, so a lost answer fails
		// the test instead of hanging it.
		c.asynCallService(c.createRequestMessage(SERVICE, Json.createObject()), (res, ctx) -> answer.complete(res));
		assertEquals("0", answer.get(10, TimeUnit.SECONDS).getSysHead().getResponseCode());
		c.close();
	}

	@Test
	void cachedRuleReadsANewServiceAndPrimesAgainAfterAFailure() throws Exception {
		ZkClient zk = new ZkClient(zkservers, 5000, 5000);
		ZkServiceData node = new ZkServiceData();
		node.setUrl(live);
		OSFClient c = client("loadBalanceRule=Random");
		// This first call happens before WIRE_ECHO exists, so the client has already read
		// ZooKeeper once when the new service appears.
		c.callService(c.createRequestMessage(SERVICE, Json.createObject()));
		// the service (by its code) is registered together with its node while the client runs
		zk.multi(Arrays.asList(Op.create("/osfclienttest/c1/WIRE_ECHO", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT),
				Op.create("/osfclienttest/c1/WIRE_ECHO/n", new SerializableSerializer().serialize(node), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT)));
		// The new node reaches the client asynchronously, so the loop retries every 100 ms, up to
		// 50 times (about 5 s), until a call answers 0.
		String code = null;
		for (int i = 0; i < 50 && !"0".equals(code); i++, Thread.sleep(100))
			code = c.callService(c.createRequestMessage("WIRE_ECHO", Json.createObject())).getSysHead().getResponseCode();
		assertEquals("0", code);
		// Removed so that later reads of the c1 root see only the two registered servers again.
		zk.deleteRecursive("/osfclienttest/c1/WIRE_ECHO");
		c.close();

		// the first call fails while a node holds a plain url; once it holds the node's data, calls go through
		zk.createPersistent("/osfclienttest/c9/" + SERVICE, true);
		// This is the server id c9, so the c1 nodes play no part. The data is the url as a plain
		// String, not a ZkServiceData.
		zk.createPersistent("/osfclienttest/c9/" + SERVICE + "/n", live);
		c = OSFClientManager.newClient("socket://127.0.0.1:1;type=cluster;zkservers=" + zkservers + ";osfserverid=c9;zkrootPath=/osfclienttest;loadBalanceRule=Random");
		assertNotEquals("0", c.callService(c.createRequestMessage(SERVICE, Json.createObject())).getSysHead().getResponseCode());
		// Replaces the node's data with a ZkServiceData. The very next call must answer 0 without
		// any wait, so the client reads the nodes again after the failed call.
		zk.writeData("/osfclienttest/c9/" + SERVICE + "/n", node);
		assertEquals("0", c.callService(c.createRequestMessage(SERVICE, Json.createObject())).getSysHead().getResponseCode());
		zk.deleteRecursive("/osfclienttest/c9");
		c.close();
		zk.close();
	}
}
