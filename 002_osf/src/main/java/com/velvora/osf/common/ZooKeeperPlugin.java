/*
 * Registers the OSF services that pass this server's filter in ZooKeeper, and removes them again
 * on shutdown. Each service gets an ephemeral sequential node under rootPath/serverId/serviceId
 * that holds a ZkServiceData with this server's url and weight. onServerInit must run first: it
 * builds the ZkClient and zkroot and calls zkRegister, and while zkclient stays null every later
 * callback does nothing. As a ServiceManager listener it re-registers everything on reload, and it
 * adds or deletes one node when a service is enabled or disabled, keeping each node path on the
 * ServiceMeta under the server id. getClusterServiceRuntimes reads the tree back, grouped by url.
 */
package com.velvora.osf.common;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceManagerListener;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.runtime.CallTrace;
import com.velvora.osf.runtime.ServerMonitor;
import com.velvora.osf.runtime.ServiceRuntime;
import com.velvora.osf.runtime.ZkServiceData;
import com.velvora.osf.server.EventListener;
import com.velvora.osf.server.ServerModel;
import com.velvora.osf.server.ServerPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.I0Itec.zkclient.ZkClient;

public class ZooKeeperPlugin implements ServerPlugin, ServiceManagerListener {

	protected ServerModel server;
	/**
	 * Key under which node paths are stored on each ServiceMeta, and also the last segment of
	 * zkroot.
	 */
	protected String zkServerId = null;
	/**
	 * Built as rootPath + "/" + zkServerId, so rootPath "/osf" and id "s1" give "/osf/s1"; its
	 * children are service identifiers.
	 */
	protected String zkroot = null;
	/**
	 * Written into every node this server creates; LoadInfoSyncer later picks out this server's
	 * nodes by comparing against it.
	 */
	protected String zkurl = null;

	/**
	 * Stays null unless onServerInit finds a ZooKeeper config file; the null checks below turn the
	 * plugin off in that case.
	 */
	protected ZkClient zkclient = null;

	protected int serverWeight;
	
	/**
	 * Path of the single upload/download node, or null if it was never created; zkUnregister
	 * deletes it when set.
	 */
	private String up_down_load_path;
	
	private boolean fileLoadSupported = false;

	@Override
	public void onServerInit(ServerModel server, Properties config) throws OSFException {
		this.server = server;
		this.fileLoadSupported = !StringX.isEmpty(config.getProperty("fileServletUrl"));
		String servletName = server.getName();
		String zkconfig = ServiceManager.getOSFConfig().getZkConfigFile();

		// With no ZooKeeper config file the method returns quietly and nothing is registered.
		if (!StringX.isEmpty(zkconfig)) {
			ARE.getLog(getClass()).info("集群配置文件路径：" + zkconfig);
			zkurl = config.getProperty("server.zkurl");
			ARE.getLog(getClass()).info("server.zkurl:" + zkurl);
			zkServerId = config.getProperty("server.zkserverid");
			ARE.getLog(getClass()).info("server.zkserverid:" + zkServerId);
			if (StringX.isEmpty(zkurl)) {
				throw new OSFException(servletName + "中没配置server.zkurl，集群配置失败");
			}
			if (StringX.isEmpty(zkServerId)) {
				throw new OSFException(servletName + "中没配置server.zkserverid，集群配置失败");
			}

			try {
				Properties p = ServiceManager.getOSFConfig().getZKProperties();
				if (p == null) {
					throw new OSFException(servletName + "中没配置集群配置失败");
				}
				ARE.getLog(getClass()).info("zkconfig内容：" + p);
				String servers = p.getProperty("servers");
				String rootPath = p.getProperty("rootPath");
				// Timeouts default to 3000, weight to 0 and syncing to false; a non-numeric value
				// throws NumberFormatException, which is wrapped below.
				int sessionTimeout = Integer.parseInt(p.getProperty("sessionTimeout", "3000"));
				int connectionTimeout = Integer.parseInt(p.getProperty("connectionTimeout", "3000"));
				this.serverWeight = Integer.parseInt(p.getProperty("serverWeight", "0"));
				boolean syncLoadInfo = Boolean.parseBoolean(p.getProperty("syncLoadInfo", "false"));
				zkclient = new ZkClient(servers, sessionTimeout, connectionTimeout);
				zkroot = rootPath + "/" + zkServerId;

				zkRegister();

				// Listener is added only after the first registration, so reload and enable events
				// cannot reach a half-built client.
				ServiceManager.addListener(this);

				if (server.isMonitorEnabled()) {
					if (syncLoadInfo) {
						LoadInfoSyncer syncer = new LoadInfoSyncer();
						server.getEventManager().addEventListener(syncer);
						ARE.getLog(getClass()).info(servletName + "负载信息会同步到ZooKeeper");
					}
					else {
						ARE.getLog(getClass()).info(servletName + "负载信息不会同步到ZooKeeper");
					}
				}
			}
			catch (Exception e) {
				throw new OSFException("集群注册服务失败", e);
			}

		}
	}

	private void zkRegister() {

		long begin = System.currentTimeMillis();
		// createPersistent with true also creates missing parent nodes, so rootPath need not exist
		// beforehand.
		boolean rootExists = zkclient.exists(zkroot);
		if (!rootExists) {
			zkclient.createPersistent(zkroot, true);
		}

		int count = 0;
		for (ServiceMeta meta : ServiceManager.getServiceMetas()) {
			if (server.testFilter(meta)) {

				String servicePath = zkroot + "/" + meta.getIdentifier();
				if (!zkclient.exists(servicePath)) {
					zkclient.createPersistent(servicePath);
				}

				ZkServiceData data = null;
				// Runtime figures from the monitor are preferred so the node starts with current
				// load data; id, label, url and weight are then overwritten either way.
				ServiceRuntime sr = server.isMonitorEnabled() ? server.getMonitor().getServiceRuntime(meta.getIdentifier()) : null;
				if (server.isMonitorEnabled() && sr != null) {
					data = sr.toZkServiceData();
				}
				else {
					data = new ZkServiceData();
				}

				data.setServiceId(meta.getIdentifier());
				data.setLabel(meta.getLabel());
				data.setUrl(zkurl);
				data.setServerWeight(serverWeight);
				// The trailing "/" makes the child name just ZooKeeper's ten-digit counter, e.g.
				// "/osf/s1/svcA/0000000003". The node is ephemeral, so it also vanishes when the
				// session ends.
				String path = zkclient.createEphemeralSequential(servicePath + "/", data);

				// The data was serialized before this call, so the stored node lacks its own path;
				// getClusterServiceRuntimes fills it in after reading.
				data.setZkpath(path);

				meta.setZkpath(zkServerId, path);
				System.err.print((count++) + "-");
			}
			else {
				ARE.getLog(getClass()).trace(meta + "被过滤，不加入到zookeeper");
			}
		}

		long end = System.currentTimeMillis();
		ARE.getLog(getClass()).info("\n注册" + count + "个服务到zookeeper耗时：" + ((end - begin) / 1000.0) + "s");
		
		// A failure here is only logged, unlike a failure while registering services, which
		// propagates to onServerInit.
		if(fileLoadSupported){
			try{
				boolean existsFileLoad = zkclient.exists(zkroot + "/" + "up_down_load");
				if (!existsFileLoad) {
					zkclient.createPersistent(zkroot + "/" + "up_down_load");
				}
				ZkServiceData data = new ZkServiceData();
				data.setServiceId("up_down_load");
				data.setLabel("up_down_load");
				data.setUrl(zkurl);
				data.setServerWeight(serverWeight);
				up_down_load_path = zkclient.createEphemeralSequential(zkroot + "/" +"up_down_load"+ "/", data);
				ARE.getLog(getClass()).info(server.getName() + "将上传下载作为osf服务注册到zookeeper成功");
			}catch (Exception e) {
				ARE.getLog(getClass()).info(server.getName() + "将上传下载作为osf服务注册到zookeeper报错", e);
			}
		}else{
			ARE.getLog(getClass()).debug(server.getName() + "没有配置fileServletUrl所以没有将上传下载作为osf服务注册到zookeeper");
		}
	}

	@Override
	public void onServerDestroy(ServerModel server) {
		if (zkclient != null) {
			zkUnregister();
			zkclient.close();
		}
		ServiceManager.removeListener(this);
	}

	private void zkUnregister() {
		long start = System.currentTimeMillis();

		int count = 0;
		for (ServiceMeta meta : ServiceManager.getServiceMetas()) {
			if (server.testFilter(meta)) {
				String path = meta.getZkpath(zkServerId);
				if (!StringX.isEmpty(path)) {
					if (!zkclient.delete(path)) {
						ARE.getLog(getClass()).error("从zookeeper上删除路径失败：" + path);
					}
				}

				// Counts every service that passes the filter, even one with no recorded path.
				System.err.print("-" + (count++));
			}
		}

		long end = System.currentTimeMillis();
		ARE.getLog(getClass()).info("\n从zookeeper上删除" + count + "个节点，耗时：" + ((end - start) / 1000.0) + "s");
		
		if(up_down_load_path != null){
			if(zkclient.delete(up_down_load_path)){
				ARE.getLog(getClass()).info("将上传下载从zookeeper删除成功");
			}
		}
		
		
	}

	@Override
	public void onReloadServices() {
		if (zkclient != null) {
			// Unregister runs before register, so re-registered services get fresh sequence
			// numbers and their ServiceMeta paths are replaced.
			zkUnregister();
			zkRegister();
		}
	}

	@Override
	public void onEnableService(ServiceMeta meta) {
		if (zkclient != null) {
			try {
				ZkServiceData data = new ZkServiceData();
				data.setServiceId(meta.getIdentifier());
				data.setLabel(meta.getLabel());
				data.setUrl(zkurl);
				data.setServerWeight(serverWeight);
				// Assumes the persistent service node already exists; an error such as a missing
				// parent is logged, not thrown.
				String path = zkclient.createEphemeralSequential(zkroot + "/" + meta.getIdentifier() + "/", data);
				meta.setZkpath(zkServerId, path);
				ARE.getLog(getClass()).info("服务" + meta.getIdentifier() + "被启用，相应zookeeper节点被创建");
			}
			catch (Exception e) {
				ARE.getLog(getClass()).info("服务" + meta.getIdentifier() + "被启用，创建相应zookeeper节点报错", e);
			}
		}
	}

	@Override
	public void onDisableService(ServiceMeta meta) {
		if (zkclient != null) {
			String zkpath = meta.getZkpath(zkServerId);
			boolean result = zkclient.delete(zkpath);
			if (result) {
				// The stored path is dropped only when the delete succeeds, so a failed delete
				// leaves it for zkUnregister to retry.
				meta.removeZkpath(zkServerId);
				ARE.getLog(getClass()).info("服务" + meta.getIdentifier() + "被暂停，相应zookeeper节点被删除");
			}
			else {
				ARE.getLog(getClass()).error("服务" + meta.getIdentifier() + "被暂停，删除zookeeper节点失败：" + zkpath);
			}
		}
	}

	@Override
	public void serviceMetaChanged(ServiceMeta meta, String attribute) {}

	public ZkClient getZkclient() {
		return zkclient;
	}

	public String getZkServerId() {
		return zkServerId;
	}

	public String getZkurl() {
		return zkurl;
	}

	public String getZkroot() {
		return zkroot;
	}

	/**
	 * get all matching data of osf services from zookeeper, include servers
	 * datas and services datas.
	 * 
	 * @return Map<ZkServiceData, List<ZkServiceData>>
	 */
	public Map<ZkServiceData, List<ZkServiceData>> getClusterServiceRuntimes() {

		// Each key is a synthetic server entry made per distinct url; insertion order follows the
		// order in which the urls are first met.
		Map<ZkServiceData, List<ZkServiceData>> map = new LinkedHashMap<>();

		List<String> osfServiceList = zkclient.getChildren(zkroot);
		for (String serviceId : osfServiceList) {
			List<String> urlNodes = zkclient.getChildren(zkroot + "/" + serviceId);
			for (String nodeId : urlNodes) {
				String zkpath = zkroot + "/" + serviceId + "/" + nodeId;
				ZkServiceData data = (ZkServiceData) zkclient.readData(zkpath);
				// The upload/download node is skipped by its service id, so its folder adds no
				// entries.
				if("up_down_load".equals(data.getServiceId())){
					continue;
				}
				String url = data.getUrl();
				List<ZkServiceData> list = findMyDataList(url, map);
				if (list == null) {
					ZkServiceData serverData = new ZkServiceData();
					serverData.setUrl(url);
					serverData.setZkpath(zkroot);
					
					Matcher m = Pattern.compile(".*?//([^/]*).*").matcher(url);
					if(m.matches()){
						String host = m.group(1);
						String[] segs = zkroot.split("/");
						String serverId = segs[segs.length - 1];
						String hostKey = host + " - "+serverId;
						serverData.setLabel(hostKey);
					}
					
					list = new ArrayList<ZkServiceData>();
					map.put(serverData, list);
				}
				data.setZkpath(zkpath);
				list.add(data);
			}
		}

		return map;
	}

	/**
	 * Linear scan by url; returns null when no entry exists yet, which makes the caller create
	 * one.
	 */
	private List<ZkServiceData> findMyDataList(String url, Map<ZkServiceData, List<ZkServiceData>> map) {
		for (Map.Entry<ZkServiceData, List<ZkServiceData>> e : map.entrySet()) {
			if (url.equals(e.getKey().getUrl()))
				return e.getValue();
		}
		return null;
	}

	/**
	 * Sync the ServiceRuntime info to ZooKeeper.
	 * 
	 */
	private final class LoadInfoSyncer implements EventListener {

		/**
		 * Maps a call's context id to its service id between AFTER_UNPACK and END, so each call
		 * syncs twice. An END with no entry, such as for a filtered service, syncs nothing.
		 */
		private Map<String, String> groupServiceMap = new ConcurrentHashMap<String, String>();

		@Override
		public void onEvent(OSFContext context, int eventType, Object data) throws OSFException {
			if (eventType == CallTrace.AFTER_UNPACK) {
				@SuppressWarnings("rawtypes")
				OsfServiceMessage message = (OsfServiceMessage) data;
				// Services this server's filter keeps out have no node to sync.
				if (!server.testFilter(message.serviceMeta())) {
					return;
				}
				String serviceId = message.serviceMeta().getIdentifier();
				groupServiceMap.put(context.getId(), serviceId);
				sync(serviceId);
			}
			if (eventType == CallTrace.END) {
				String serviceId = groupServiceMap.remove(context.getId());
				if (serviceId != null)
					sync(serviceId);
			}
		}

		private void sync(String serviceId) {
			ServerMonitor monitor = server.getMonitor();
			ServiceRuntime sr = monitor.getServiceRuntime(serviceId);
			if (sr == null) {
				ARE.getLog(getClass()).warn(serviceId + " 无对应ServiceRuntime...");
				return;
			}
			// Looks at every child of the service node and rewrites only those whose url equals
			// this server's zkurl.
			String spath = zkroot + "/" + sr.getServiceId();
			List<String> clist = zkclient.getChildren(spath);
			for (String node : clist) {
				String npath = spath + "/" + node;
				ZkServiceData data = (ZkServiceData) zkclient.readData(npath);
				if (data != null && zkurl.equals(data.getUrl())) {
					// Load figures come fresh from the runtime, but url, path and weight are
					// copied from the existing node so they are kept.
					ZkServiceData newdata = sr.toZkServiceData();
					newdata.setUrl(data.getUrl());
					newdata.setZkpath(npath);
					newdata.setServerWeight(data.getServerWeight());
					RateLimiterListener limiter = server.getRateLimiter();
					if (limiter != null) {
						newdata.setWaiting(limiter.getWaitingCount(sr.getServiceId()));
					}
					// Overwrites the node content without any version check.
					zkclient.writeData(npath, newdata);
				}
			}
		}

	}
	
	public int getServerWeight() {
		return serverWeight;
	}

	public ZkServiceData readData(String zkpath) {
		return (ZkServiceData) zkclient.readData(zkpath);
	}
}
