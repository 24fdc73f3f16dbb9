/*
 * Routes each service call to one URL chosen from the nodes registered in ZooKeeper under
 * rootPath/serverId/serviceName, then hands the call to the delegate URLCaller. getOSFUrl connects
 * on first use. For the Random and RoundRobin rules it answers from a per-service cache that a
 * child listener rebuilds whenever services or their nodes change; other rules read ZooKeeper on
 * every call. Cache reads and listener rebuilds lock the same monitor, the client itself. The
 * ZooKeeper settings and the rule must be set before the first call, and the delegate before any
 * call or forwarding accessor is used.
 */
package com.velvora.osf.client;

import com.velvora.are.ARE;
import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.bm.SysHead;
import com.velvora.are.lang.OperationContext;
import com.velvora.are.lang.StringX;
import com.velvora.osf.runtime.ZkServiceData;
import com.velvora.osf.transporter.Transporter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.ZkClient;

/**
 * 集群客户端，透明版，目前只支持callService，不支持上传下载
 *
 */
public class ClusterClient implements OSFClient{
	/**
	 * Performs the real call once a URL is picked. close() and every forwarding accessor below use
	 * it without a null check.
	 */
	private URLCaller delegateClient;
	
	public ClusterClient(){
		// Per-URL hit counting is on only when this property ends with "true". Otherwise
		// catchTraces stays null and getOSFUrl skips counting.
		if(ARE.getProperty("DebugZKCatch", "false").endsWith("true")){
			this.catchTraces = new HashMap<String,Integer>();
		}
	}
	// osf服务节点缓存,key=服务节点名,value=该服务下的节点数据列表
	private Map<String, List<ZkServiceData>> serviceDataCaches = new HashMap<String, List<ZkServiceData>>();
	/**
	 * needCache() checks this field on every call, but the cache is primed only when the ZkClient
	 * is first created. Changing the rule after the first call can leave the cache unprimed or
	 * stale.
	 */
	private LoadBalanceRule loadBalanceRule = new RandomRule();
	
	// key=OSFUrl,to catch trace
	private Map<String,Integer> catchTraces;
	/**
	 * Resolves one URL for a service in three steps: create the ZkClient if needed (double-checked
	 * on a volatile field), get the node list from a cache copy or a fresh read, then let the rule
	 * choose. Throws if the service has no nodes, or, in uncached mode, if its path is absent.
	 */
	protected String getOSFUrl(String serviceNode) throws Exception {
		// With the default root and serverId "s1", services sit under /osf/s1 and the nodes of
		// service "A" under /osf/s1/A.
		String serverPath = zkrootPath + "/" + osfserverid;
		if (zkclient == null) {
			synchronized (this) {
				if (zkclient == null) {
					zkclient = new ZkClient(zkservers, zksessionTimeout, zkconnectionTimeout);
					if (needCache()) {
						// Subscribe to the service list first, then prime each existing service by
						// calling the listener directly. Each call to putServiceNode also
						// subscribes to that service's node list. If priming fails, the client
						// and the cache are dropped, so the next call primes again.
						try {
							zkclistener = new ServiceAndURLListener();
							// 监听服务节点的添加和删除事件
							zkclient.subscribeChildChanges(serverPath, zkclistener);
							// 遍历serverPath下面所有的服务节点
							List<String> serviceList = zkclient.getChildren(serverPath);
							for(String service:serviceList){
								String srvPath = serverPath + "/" + service;
								List<String> children = zkclient.getChildren(srvPath);
								zkclistener.handleChildChange(srvPath, children);
							}
						} catch (Exception e) {
							zkclient.close();
							zkclient = null;
							serviceDataCaches.clear();
							throw e;
						}
					}
				}
			}
		}

		List<ZkServiceData> dataList = null;
		// 需要缓存的算法从缓存中获取节点信息，否则直接从zookeeper上读取
		if (needCache()) {
			// Copied under the same monitor the listener holds while it rebuilds the cache.
			synchronized (this) {
				// The copy lets the rule iterate outside the lock while the listener clears and
				// refills the cached list in place.
				dataList = serviceDataCaches.get(serviceNode);
				if (dataList != null)
					dataList = new ArrayList<ZkServiceData>(dataList);
			}
		} else {
			String srvPath = serverPath + "/" + serviceNode;
			// Uncached rules may use live per-node data, such as the running and waiting counts
			// LeastConnRule reads, so every child is read again on each call.
			if (!zkclient.exists(srvPath)) {
				throw new Exception("ZooKeeper上没有注册" + srvPath);
			}
			List<String> children = zkclient.getChildren(srvPath);
			dataList = new ArrayList<ZkServiceData>();
			for (String child : children) {
				ZkServiceData data = zkclient.readData(srvPath + "/" + child);
				dataList.add(data);
			}
		}
		if (dataList == null || dataList.size()==0) {
			throw new Exception("zookeeper没有返回可用osfurl，zookeeper路径："+serverPath+"/"+serviceNode);
		} else {
			String osfurl = loadBalanceRule.select(dataList);
			// Counts are kept per URL across all services. The map's own monitor serializes
			// concurrent increments.
			if(catchTraces != null){
				synchronized(catchTraces){
					Integer count = catchTraces.get(osfurl);
					if(count == null)
						count = 0;
					catchTraces.put(osfurl, ++count);
					ARE.getLog(this.getClass()).debug("命中"+count+"次："+osfurl);
				}
			}
			return osfurl;
		}
	}

	/**
	 * These two rules use only each node's URL, so a snapshot kept current by watches is enough.
	 * Any other rule, custom ones included, reads ZooKeeper on every call.
	 */
	private boolean needCache() {
		return loadBalanceRule instanceof RandomRule || loadBalanceRule instanceof RoundRobinRule;
	}

	/**
	 * Runs while the listener holds the client monitor. The stored list is the same object the
	 * listener later clears and refills, which is why readers copy it under that monitor.
	 */
	private void putServiceNode(String serviceNode,List<ZkServiceData> list){
		serviceDataCaches.put(serviceNode, list);
		zkclient.subscribeChildChanges(zkrootPath + "/" + osfserverid+"/"+serviceNode, zkclistener);
	}
	/**
	 * Removes the cache entry and stops watching the path, so a deleted service gets no further
	 * refreshes.
	 */
	private void removeServiceNode(String serviceNode){
		serviceDataCaches.remove(serviceNode);
		zkclient.unsubscribeChildChanges(zkrootPath + "/" + osfserverid+"/"+serviceNode, zkclistener);
	}
	
	private final class ServiceAndURLListener implements IZkChildListener{
		/**
		 * Handles the server path itself, where services are added or removed, and a single
		 * service path, where that service's nodes change. Paths outside the server path are
		 * ignored, and a null child list counts as empty.
		 */
		public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
			String serverPath = zkrootPath + "/" + osfserverid;
			if(!parentPath.startsWith(serverPath)) return;
			if(currentChilds==null)
				currentChilds = new ArrayList<String>();
			synchronized(ClusterClient.this){
				if(parentPath.equals(serverPath)){
					// A new service's nodes may already be there: they are read now.
					for(String child :currentChilds){
						// Only services not yet cached are read here, by recursing into the
						// service branch, which also subscribes to them. Cached services are
						// refreshed through their own subscription.
						if(!serviceDataCaches.containsKey(child))
							handleChildChange(serverPath+"/"+child, zkclient.getChildren(serverPath+"/"+child));
					}
					// Keys are gathered first and removed afterwards, because removing entries
					// while iterating keySet would throw ConcurrentModificationException.
					List<String> todelete = new ArrayList<String>();
					for(String key:serviceDataCaches.keySet()){
						if(!currentChilds.contains(key))
							todelete.add(key);
					}
					for(String key:todelete)
						removeServiceNode(key);
				}else if(parentPath.startsWith(serverPath)){
					// Takes the text after the separating slash: for example, parent /osf/s1/A
					// gives service id A.
					String serviceId = parentPath.substring(serverPath.length()+1);
					List<ZkServiceData> urls = serviceDataCaches.get(serviceId);
					if(urls==null){
						urls = new ArrayList<ZkServiceData>();
						putServiceNode(serviceId, urls);
					}
					// The list is cleared and refilled in place under the monitor, so getOSFUrl
					// never copies a half-built list.
					urls.clear();
					for(String id:currentChilds){
						// Passing true makes a node that vanished between getChildren and this
						// read return null instead of throwing. That node is then left out with a
						// warning.
						ZkServiceData data = zkclient.readData(parentPath+"/"+id, true);
						if(data!= null)
							urls.add(data);
						else{
							ARE.getLog(this.getClass()).warn("data is null :");
						}
					}
				}
			}
		}
	}
	
	private String zkservers = null;
	private String osfserverid = null;
	// zookeeper session超时时间
	private int zksessionTimeout = 30000;
	// zookeeper 连接超时时间
	private int zkconnectionTimeout = 30000;
	// osfurl的根路径，默认是/osf
	private String zkrootPath = "/osf";
	/**
	 * volatile so that the unlocked null check in getOSFUrl sees a fully built client.
	 */
	private volatile ZkClient zkclient = null;
	private IZkChildListener zkclistener =null;

	public String getZkservers(){
		return zkservers;
	}

	public void setZkservers(String zkservers){
		this.zkservers = zkservers;
	}

	public long getZksessionTimeout(){
		return zksessionTimeout;
	}

	public void setZksessionTimeout(int zksessionTimeout){
		this.zksessionTimeout = zksessionTimeout;
	}

	public long getZkconnectionTimeout(){
		return zkconnectionTimeout;
	}

	public void setZkconnectionTimeout(int zkconnectionTimeout){
		this.zkconnectionTimeout = zkconnectionTimeout;
	}

	public String getZkrootPath(){
		return zkrootPath;
	}

	public void setZkrootPath(String zkrootPath){
		this.zkrootPath = zkrootPath;
	}

	public String getOsfserverid(){
		return osfserverid;
	}

	public void setOsfserverid(String osfserverid){
		this.osfserverid = osfserverid;
	}

	/**
	 * Prefers the service code and falls back to the name when the code is empty. If both are
	 * empty it returns null, which getOSFUrl then uses as the service name.
	 */
	private String getCodeOrName(ServiceMessage<?> request) {
		if (!StringX.isEmpty(request.getSysHead().getServiceCode())) {
			return request.getSysHead().getServiceCode();
		} else if (!StringX.isEmpty(request.getSysHead().getServiceName())) {
			return request.getSysHead().getServiceName();
		} else {
			ARE.getLog(this.getClass()).warn("serviceCode和serviceName都为空");
			return null;
		}
	}

	/**
	 * Any failure, whether in the name lookup, the load balancing or the delegate, is logged and
	 * returned as a failed message instead of thrown.
	 */
	public ServiceMessage<?> callService(ServiceMessage<?> request) {
		try {
			String codeOrName = getCodeOrName(request);
			String osfurl = getOSFUrl(codeOrName);
			return delegateClient.callService(osfurl, request);
		} catch (Exception e) {
			ARE.getLog(this.getClass()).error("osf客户端错误", e);
			return ServiceMessage.getFailedMessage(e.getMessage());
		}

	}

	public void upload(InputStream in, String filePath, Properties uploadProp) throws Exception {
		throw new Exception("集群客户端不支持");

	}

	public void download(String filePath, OutputStream dest, Properties downloadProp) throws Exception {
		throw new Exception("集群客户端不支持");

	}


	
	public void close(){
		this.delegateClient.close();
		if(zkclient != null)
			zkclient.close();
	}
	
	/**
	 * getOSFUrl throws before calling select on a null or empty list, so implementations always
	 * receive at least one node.
	 */
	public interface LoadBalanceRule{
		/**
		 * 
		 * @param serverList
		 * @return 选中的osfurl
		 */
		String select(List<ZkServiceData> serverList); 
	}
	private static class RandomRule implements LoadBalanceRule{
		public String select(List<ZkServiceData> serverList) {
			// The index ranges over 0 to size-1 and is logged 1-based.
			int index = new Random().nextInt(serverList.size());
			String osfurl = serverList.get(index).getUrl();
			ARE.getLog(this.getClass()).info(
					"ZK返回" + serverList.size() + "个服务器，随机选取第 " + (index + 1) + " :" + osfurl);
			return osfurl;
		}
	}
	
	// 轮询选取，所有服务共用同一个轮询索引
	private static class RoundRobinRule implements LoadBalanceRule{
		private int pos; 
		public String select(List<ZkServiceData> serverList) {
			String result = null;
			synchronized(this){
				// Wraps to 0 when the position has passed the end, which also covers a list
				// shorter than the previous one. For example, pos 5 with 3 nodes picks node 0 and
				// leaves pos at 1.
				if(pos>=serverList.size()) pos=0;
				result = serverList.get(pos).getUrl();
				ARE.getLog(this.getClass()).info(
						"ZK返回" + serverList.size() + "个服务器，轮询选取 " + (pos + 1)+ " :" + result);
				pos++;
			}
			return result;
		}
	}
	
	/**
	 * Picks a node with probability proportional to its serverWeight. A zero weight on any node
	 * throws, and callService turns that into a failed message.
	 */
	private static class WeightRandomRule implements LoadBalanceRule {
		private int getWeight(ZkServiceData data){
			int result = data.getServerWeight();
			if(result == 0)
				throw new RuntimeException("机器没有配置权重，不能使用加权随机：" + data.getUrl());
			return result;
		}
		
		public String select(List<ZkServiceData> serverList) {
			long[] power = new long[serverList.size()];
			int[] weights = new int[serverList.size()];
			for (int i = 0; i < serverList.size(); i++) {
				weights[i] = getWeight(serverList.get(i));
			}
			// power holds running totals: weights 2, 3 and 5 give 2, 5 and 10. A random value in
			// [0,10) then picks index 0 for values 0–1, index 1 for 2–4 and index 2 for 5–9.
			power[0] = weights[0];
			for (int i = 1; i < power.length; i++) {
				power[i] = power[i - 1] + weights[i];
			}
			if (power[power.length - 1] > Integer.MAX_VALUE) {
				ARE.getLog(this.getClass()).error("随机加权算法出现异常数据");
			}
			int randomInt = new Random().nextInt((int) power[power.length - 1]);
			int index = 0;
			for (int i = 0; i < power.length; i++) {
				if (randomInt < power[i]) {
					index = i;
					break;
				}
			}
			ZkServiceData data = serverList.get(index);
			String osfurl = data.getUrl();
			ARE.getLog(this.getClass()).info(
					"ZK返回" + serverList.size() + "个服务器，加权随机选取 " + (index + 1) + "(weight="+weights[index]+") :"
							+ osfurl);
			return osfurl;
		}
	}
	
	private static class LeastConnRule implements LoadBalanceRule{
		/**
		 * The weight falls as running plus waiting grows: conn 0 gives 100 and conn 4 gives 20.
		 * The highest weight therefore means the fewest connections.
		 */
		private double getWeight(ZkServiceData data){
			return 100.0/(1+data.getRunning() + data.getWaiting());
		}
		public String select(List<ZkServiceData> serverList) {
			double max = Double.MIN_VALUE;
			String url =null;
			int conn = 0;
			for(ZkServiceData data:serverList){
				double weight = getWeight(data);
				// The strict comparison keeps the first node on ties.
				if(max<weight){
					max = weight;
					url = data.getUrl();
					conn = data.getRunning()+data.getWaiting();
				}
			}
			ARE.getLog(this.getClass()).info(
					"ZK返回" + serverList.size() + "个服务器，LeastConnection选取最空闲的机器（weight="+max+",conn="+conn+"）:"
							+ url);
			return url;
		}
	}
	
	public static final String RULE_RANDOM = "Random";
	public static final String RULE_ROUND_ROBIN = "RoundRobin";
	public static final String RULE_WEIGHT_RANDOM = "WeightRandom";
	public static final String RULE_LEAST_CONNECTION = "LeastConnection";
	/**
	 * Names are matched ignoring case. An unknown or null name logs an error and falls back to
	 * Random.
	 */
	public void setLoadBalanceRule(String ruleName){
			if(RULE_ROUND_ROBIN.equalsIgnoreCase(ruleName)){
			this.loadBalanceRule = new RoundRobinRule();
		}else if(RULE_RANDOM.equalsIgnoreCase(ruleName)){
			this.loadBalanceRule = new RandomRule();
		}else if(RULE_WEIGHT_RANDOM.equalsIgnoreCase(ruleName)){
			this.loadBalanceRule = new WeightRandomRule();
		}else if(RULE_LEAST_CONNECTION.equalsIgnoreCase(ruleName)){
			this.loadBalanceRule = new LeastConnRule();
		}else{
			ARE.getLog(this.getClass()).error("未知的负载平衡算法："+ruleName);
			this.loadBalanceRule = new RandomRule();
		}
	}
	
	public void setCustomerLoadBalanceRule(LoadBalanceRule rule){
		this.loadBalanceRule = rule;
	}
	
	public void setCustomerLoadBalanceRule(String ruleClass) throws Exception{
		// Instantiates the class through its no-argument constructor. A class that does not
		// implement LoadBalanceRule fails the cast with ClassCastException.
		this.loadBalanceRule = (LoadBalanceRule) Class.forName(ruleClass).newInstance();
	}

	@Override
	public String getClientName(){
		return delegateClient.getClientName();
	}

	@Override
	public String getMessageEncoding(){
		return delegateClient.getMessageEncoding();
	}

	@Override
	public String getDateFormat(){
		return delegateClient.getDateFormat();
	}

	@Override
	public String getOkMessageCode(){
		return delegateClient.getOkMessageCode();
	}

	/**
	 * Fills the head from the context as AbstractClient does, then picks the URL through ZooKeeper.
	 */
	@Override
	public ServiceMessage<?> callService(ServiceMessage<?> request,OperationContext context){
		if(context==null){
			// Without a context, the current operation's context is used, or a default one if none
			// is set.
			context=OperationContext.getContext().orElseGet(OperationContext::createDefault);
		}
		request.getSysHead().setUserId(context.getUserId());
		request.getSysHead().setOrgId(context.getOrgId());
		request.getSysHead().setClientLocale(context.getUserLocale());
		request.getSysHead().setOperationId(context.getOperationId());
		return callService(request);
	}

	@Override
	public void asynCallService(ServiceMessage<?> req,OSFCallback callback){
		asynCallService(req,null,callback);
	}

	@Override
	public void asynCallService(ServiceMessage<?> req,OperationContext context,OSFCallback callback){
		// The async mode is set before the thread starts, so the delegate sees it in the head.
		req.getSysHead().setServiceMode(SysHead.SERVICE_MODE_ASYNC);
		// Each async call runs on its own new thread. The callback always gets a message, because
		// callService turns errors into failed messages.
		new Thread(() -> callback.callback(callService(req,context),new OSFClientContext(this))).start();
	}

	@Override
	public Properties getConfig(){
		return delegateClient.getConfig();
	}

	@Override
	public StringPayloadPacker getMessagePacker(){
		return delegateClient.getMessagePacker();
	}

	@Override
	public ServiceMessage<Object> createRequestMessage(String serviceCodeOrName,Object body){
		return delegateClient.createRequestMessage(serviceCodeOrName,body);
	}

	@Override
	public List<ClientHandler> getHandlers(){
		return delegateClient.getHandlers();
	}

	@Override
	public Transporter getNamedTransporter(String name){
		return delegateClient.getNamedTransporter(name);
	}

	public URLCaller getDelegateClient(){
		return delegateClient;
	}

	public void setDelegateClient(URLCaller delegateClient){
		this.delegateClient = delegateClient;
	}
}
