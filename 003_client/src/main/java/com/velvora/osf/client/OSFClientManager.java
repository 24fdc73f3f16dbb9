/*
 * Keeps one process-wide registry of named OSFClient instances and builds clients from XML
 * configuration or from semicolon-separated URL strings. getManager lazily creates the singleton
 * and runs insideInit once per initialization cycle. insideInit finds XML through a system
 * property, an ARE property or two default resource paths, and feeds each stream to addClient.
 * addClient and initManager both turn settings into Properties and hand them to newClient, which
 * picks an embedded, HTTP, socket, Spring-bean or cluster-wrapped client. The clients map and
 * defaultClientName are shared by all callers; shutdown closes and clears them so the next
 * getManager reloads.
 */
package com.velvora.osf.client;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.are.util.conf.Configuration;
import com.velvora.are.util.conf.Node;
import com.velvora.osf.tool.ResourceLoader;
import com.velvora.osf.tool.Tools;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * OSFClient管理器。
 * <p>
 * 定义OSFClient列表，您可以用OSFClientManager维护多个客户端以便于使用。
 * </p>
 */
public class OSFClientManager {
	
	/**
	 * OSF客户端Manager配置参数，配置客户端的XML文件地址。
	 * 可通过系统属性或ARE属性指定，未指定时依次尝试/etc/osfclients.xml和/WEB-INF/etc/osfclients.xml
	 * */	
	public static final String OSF_CLIENT_CONFIG =
			"com.velvora.osf.client.OSFClientManager.osfClientConfig";

	 /**
	  * OSFClientManager的唯一实例
	  */
	private static volatile OSFClientManager manager;
	/**
	 * 标记是否已经执行过初始化，不用manager是否为空来判断，
	 * 避免配置文件错误或有其他异常时每次访问都重复执行初始化
	 */
	private static volatile boolean initialized; 
	
	/** 默认实例名 */ 
	private String defaultClientName = "als";
	
	/** OSF实例列表 */  
	private Map<String, OSFClient> clients = new HashMap<String, OSFClient>();

	/**
	 * 构造器私有化
	 */
	private OSFClientManager() {}
	
	/**
	 * 内置的初始化：按系统属性、ARE属性、默认配置文件的顺序查找客户端配置并加载。
	 */
	private void insideInit() {
		// Holds only a stream opened from one of the two default paths; streams from an explicit
		// location are closed inside the loop below, so the outer finally closes just this one.
		InputStream inGuess = null;
		try
		{
			//如果发现有System property配置，那么优先以system property为准
			String osfClientConfig = System.getProperty(OSF_CLIENT_CONFIG);
			// A non-empty system property wins, and the ARE property and default paths are then
			// not consulted.
			if(!StringX.isEmpty(osfClientConfig)){
				ARE.getLog(OSFClientManager.class).info(
						"配置了系统环境参数" + OSF_CLIENT_CONFIG + "优先使用：" + osfClientConfig);
			}else{
				/*
				  * 通过ARE中的参数进行配置，key为com.velvora.osf.client.OSFClientManager.osfClientConfig
				  */
				ARE.getLog(OSFClientManager.class).debug(
						"System.getProperty(\"" + OSF_CLIENT_CONFIG + "\")返回空，尝试取are参数");
				osfClientConfig = ARE.getProperty(OSF_CLIENT_CONFIG);
				if (StringX.isEmpty(osfClientConfig)) {
					ARE.getLog(OSFClientManager.class).debug(
							"OSFClientManager内置初始化时，ARE中没有配置属性"
								+ OSF_CLIENT_CONFIG + ",尝试取/etc/osfclients.xml"
					);
					
					//尝试取/etc/osfclients.xml
					inGuess = ResourceLoader.getAsStream("/etc/osfclients.xml");
					
					// The WEB-INF path is tried only when /etc/osfclients.xml is absent, so at
					// most one default file is loaded.
					if( inGuess == null ){
						ARE.getLog(OSFClientManager.class).debug( "再尝试取/WEB-INF/etc/osfclients.xml" );
						inGuess = ResourceLoader.getAsStream("/WEB-INF/etc/osfclients.xml");
					}
				} else {
					ARE.getLog(OSFClientManager.class).info(
							"OSFClientManager内置初始化时，找到ARE属性" + 
									OSF_CLIENT_CONFIG + "=" + osfClientConfig
					);
				}
			}

			// When neither a location nor a default file is found, both branches are skipped and
			// the manager starts with no clients and no error.
			if(inGuess != null){
				addClient(inGuess);   
			}else if( !StringX.isEmpty(osfClientConfig) ){
				// One location may resolve to several streams, and each is passed to addClient in
				// list order. A later file can therefore replace defaultClientName, while a
				// duplicate client name keeps the client loaded first.
				List<InputStream> streams = ResourceLoader.findAsStreams(osfClientConfig, null);
				
				ARE.getLog(OSFClientManager.class).debug(
						"OSFClientManager内置初始化时，从"+osfClientConfig+"中读取文件个数:" + streams.size()
				);
				
				// Every stream is closed even if a load throws. But the exception still ends the
				// loop, so later files are not loaded.
				for (InputStream in : streams) {
					try {
						addClient(in); 
					} catch (Exception e) {
						for (InputStream rest : streams)
							Tools.tryClose(rest);
						throw e;
					} finally {
						Tools.tryClose(in);
					}
				}
			}
			
		}
		catch(Exception ex) {
			// Failures are logged, not rethrown. getManager still marks the manager initialized,
			// so a bad file is not retried until shutdown.
			ARE.getLog(OSFClientManager.class).error("初始化OSF客户端Manager", ex);
		}
		finally {
			Tools.tryClose(inGuess);
		}
	}		

	/**
	 * Parses one XML document. A defaultClientName attribute on the root overrides the current
	 * default, and each client child's attributes become the Properties given to newClient. An
	 * exception from newClient leaves this method, so the remaining client nodes of that document
	 * are not loaded.
	 */
	private void addClient(InputStream in) throws Exception {
		Configuration config = Tools.getConfiguration(in); 
		
		//加载配置文件默认的客户端名称 
		String defaultName = config.getRootNode().getAttributes().getString("defaultClientName");
		if(!StringX.isEmpty(defaultName)) {//如果配置了默认的名称，那么使用
			ARE.getLog(OSFClientManager.class).info("OSFClientManager setDefaultClientName: "+defaultName);
			defaultClientName = defaultName;  
		}  

		//加载客户端 
		List<Node> clientNodes = config.getRootNode().getChildren("client");
		if(clientNodes != null && clientNodes.size() > 0) {
			for (Node node : clientNodes) {
				List<DataElement> attrList = node.getAttributes().getAttributes();
				Properties props = Tools.toJDKProperties(attrList);
				
				//解析node ->Properties,通过反射创建实例 
				OSFClient osfClient = newClient(props);
				// A name already in the map keeps its earlier client; the new instance is logged
				// as a duplicate and not stored.
				if(clients.containsKey(osfClient.getClientName())){
					ARE.getLog(OSFClientManager.class).error(
							"重复的OSFClientName："+osfClient.getClientName()
					);
				}else{
					ARE.getLog(OSFClientManager.class).info(
							"OSFClientManager加载名为"+osfClient.getClientName()+"的客户端"
					);
					clients.put(osfClient.getClientName(), osfClient);
				}
			}
		}else{
			ARE.getLog(OSFClientManager.class).warn(
					"osfclient配置文件 没有client标签"
			);
		}
	}

	/**
	 * 关闭Manager
	 */
	public synchronized void shutdown() {
		// Closes every client before clearing the map, then resets initialized so the next
		// getManager runs insideInit again on the same instance. defaultClientName stays null
		// until a config file or setDefaultClientName supplies one.
		for(OSFClient client : clients.values()) {
			client.close();
		}
		clients.clear();
		
		defaultClientName = null;
		initialized = false; 
	}
	
	/**
	 * 获得OSFClientManager实例
	 * @return 实例
	 */
	public static OSFClientManager getManager() {
		// The same class lock as doGetManager guards the one-time insideInit. initialized is set
		// only after init returns, so concurrent callers wait rather than reading a half-filled
		// map.
		OSFClientManager m = doGetManager();
		
		if(!initialized){
			synchronized(OSFClientManager.class){
				if(!initialized){
					// 自动初始化，并不影响OSFClientManager本身的单例性
					m.insideInit();
					// Set even when insideInit logged an error, so loading is attempted once per
					// cycle.
					initialized = true;
				}
			}
		}
		
		// Returns the field rather than m; both refer to the single instance, since doGetManager
		// never replaces it.
		return manager;
	}

	/**
	 * 得到唯一实例
	 * @return 实例
	 */
	private static OSFClientManager doGetManager() {
		// Double-checked creation: the volatile field keeps other threads from seeing a partly
		// constructed instance.
		if(manager == null) {
			synchronized(OSFClientManager.class) {
				if(manager == null) {
					manager = new OSFClientManager();
				}
			}
		}
		
		return manager;
	}
	
	
	/**
	 * @param defaultClientName 
	 *    默认的客户端clientName
	 * @param urls 
	 *    客户端URL列表，格式参见newClient(String url)，例如：
	 *    http://203.0.113.10:9080/homepage/service;osfserverid=999999999;clientName=homepage
	 */
	public static void initManager(String defaultClientName, List<String> urls){
		// This does not set initialized. The next getManager still runs insideInit once, and XML
		// clients whose names are already taken here are logged and skipped.
		OSFClientManager manager=OSFClientManager.doGetManager();
		
		//配置
		if (!StringX.isEmpty(defaultClientName))
			manager.setDefaultClientName(defaultClientName);
		
		try { 
			// Each URL becomes a client put straight into the map, so a name already present is
			// replaced, unlike in addClient. An exception from one URL ends the loop, and clients
			// from earlier URLs stay registered.
			for(String url : urls){   
				OSFClient osfClient = newClient(url);
				// The default name is applied only to AbstractClient subclasses; any other client
				// is stored under whatever name it reports.
				if(StringX.isEmpty(osfClient.getClientName())
						&& osfClient instanceof AbstractClient){
					ARE.getLog(OSFClientManager.class).info(
							"没有配置clientName，将其clientName设置为默认的"+manager.getDefaultClientName()
					); 
					((AbstractClient)osfClient).setClientName( manager.getDefaultClientName() );
				}
				
				manager.clients.put(osfClient.getClientName(), osfClient);
			}
		}
		catch(Exception ex) {
			ARE.getLog(OSFClientManager.class).error("Init osfclient Service manager failed!", ex);
		}
	}
	
	/**
	 * 解析url并生成一个新的OSFClient
	 * @param url 指定客户端参数，由url后增加;和属性的形式组成，形如：
	 * http://203.0.113.10:9080/homepage/service;osfserverid=999999999;zkservers=203.0.113.10:2181;initcore=true;clientName=xx; 
	 * <p>参见newClient(Properties prop)中的prop</p>
	 * @return 实例
	 * @throws Exception
	 */
	public static OSFClient newClient(String url) throws Exception {
		Properties prop = parseUrl(url);
		return newClient(prop);
	}
	
	/**
	 * 生成一个新的OSFClient
	 * @param prop：
	 * <br>若指定了clientClass，则反射创建该类的实例；否则按type参数，
	 * 若是嵌入式客户端则type=embedded
	 * 若是远程服务器则type=osfserver，此时需指定url参数
	 * 若是集群则type=cluster，如果type=cluster，要指定zkservers和osfserverid两个参数
	 * 其他参数说明略
	 * @return 实例
	 * @throws Exception
	 */
	public static OSFClient newClient(Properties prop) throws Exception {
		// An explicit clientClass bypasses type and url entirely. The class is created through its
		// no-argument constructor and receives every property, including type.
		String clientClass = prop.getProperty("clientClass");
		
		if(!StringX.isEmpty(clientClass)){
			OSFClient result = (OSFClient) Class.forName(clientClass).newInstance();
			if(result instanceof AbstractClient){
				((AbstractClient)result).setConfig(prop);
			}
			
			ObjectX.setProperties(result, prop, false);
			return result;
		}
		
		// type is required, and it is removed here so it is not applied as a bean property to the
		// client built below.
		String type = getNonNullProp(prop, "type");
		prop.remove("type");
		
		//如果是嵌入式服务  
		if(type.equals("embbed") || type.equals("embedded")){ 
			EmbeddedClient c = new EmbeddedClient();
			ObjectX.setProperties(c, prop, false);
			c.setConfig(prop);
			return c;
		}else{
			boolean cluster = type.equalsIgnoreCase("cluster");
			String url = getNonNullProp(prop, "url");
			
			//去掉斜杠和空白字符
			url = url.replace("/", "").replaceAll("\\s", ""); 
			
			String[] segs = url.split(":");
			if(segs.length == 0){
				throw new MalformedURLException("unknown url: "+url);
			}
			
			String protocol = segs[0].toLowerCase();
			URLCaller delegate = null;
			
			// startsWith lets https select HttpClient as well; socket, ssl and bean must match
			// exactly, ignoring case.
			if(protocol.startsWith("http")){
				delegate = new HttpClient();
			}else if( protocol.equalsIgnoreCase("socket") || 
					  protocol.equalsIgnoreCase("ssl")	){
				delegate = new SocketClient();
			}else if( protocol.equalsIgnoreCase("bean") ){
				delegate = new OSFSpringBeanClient();
			}else{
				throw new MalformedURLException("unknown url: "+url);
			}
			
			// 设置属性值
			if (delegate instanceof AbstractClient)
				((AbstractClient)delegate).setConfig(prop);
			if (delegate != null)
				ObjectX.setProperties(delegate, prop, false);
			
			// For cluster, the same properties configure both the delegate and the wrapping
			// ClusterClient. zkservers and osfserverid are checked only after the delegate has
			// been built.
			if(!cluster){
				return delegate;
			}
			
			getNonNullProp(prop, "zkservers");
			getNonNullProp(prop, "osfserverid");

			ClusterClient clusterClient = new ClusterClient();
			clusterClient.setDelegateClient(delegate);
			ObjectX.setProperties(clusterClient, prop, false);
			return clusterClient;
		}
	} 

	/**
	 * 获得OSF客户端
	 * @param clientName 客户端名称
	 * @return OSF客户端
	 */
	public OSFClient getClient(String clientName) {
		// Goes through getManager so a lookup triggers first-time initialization; an unknown name
		// is logged and returns null.
		OSFClient result = getManager().clients.get(clientName);
		if(result == null){
			ARE.getLog(OSFClientManager.class).warn("No this osfclient named:"+clientName);
		}
		
		return result;
	}
	
	/**
	 * 获得默认客户端
	 * @return 默认实例
	 */
	public OSFClient getDefaultClient() {
		// Reads this instance's map directly without triggering initialization, so call it on an
		// instance returned by getManager.
		OSFClient result = clients.get(defaultClientName);
		if(result == null){
			ARE.getLog(OSFClientManager.class).warn("No this default osfclient named:"+defaultClientName);
		}
		
		return result;
	}
	 
	/**
	 * 获得非空属性
	 * @param prop 属性
	 * @param key 属性key
	 * @return 属性值
	 * @throws Exception
	 */
	private static String getNonNullProp(Properties prop, String key) throws Exception{
		// Treats an empty string like a missing key and fails with a message naming the key.
		String value = prop.getProperty(key);
		if( StringX.isEmpty(value) ){
			throw new Exception("osfclient 缺少参数："+key);
		}
		
		return value;
	}
	
	/**
	 * 解析URL，获得客户端的Properties
	 * @param url
	 * @return prop
	 * @throws MalformedURLException
	 */
	private static Properties parseUrl(String url) throws MalformedURLException{
		if(StringX.isEmpty(url)){
			throw new MalformedURLException("url is empty");
		}
		
		String[] parts = url.split("\\s*;\\s*");
		String u = parts[0];
		if(parts[0].startsWith("osf:")){
			u = parts[0].substring("osf:".length());
		}
		
		Properties prop = new Properties();
		// A blank address, or the word embedded or embbed left after the optional osf: prefix,
		// selects an embedded client with no url property.
		if( StringX.isSpace(u) || "embedded".equals(u) || "embbed".equals(u)){
			prop.setProperty("type", "embedded");
		}else{
			prop.setProperty("type", "osfserver");
			prop.setProperty("url", u);
		}
		
		if( parts.length > 1 ){
			for (int i = 1; i < parts.length; i++) {
				int eqIndex = parts[i].indexOf("=");
				
				// Segments without =, or starting with =, are ignored. Name and value are trimmed
				// before storing, and a repeated key keeps its last value.
				if( eqIndex > 0 ){
					String pn = StringX.trimAll(parts[i].substring(0, eqIndex));
					String pv = StringX.trimAll(parts[i].substring(eqIndex+1));
					
					if(!StringX.isEmpty(pn) || !StringX.isEmpty(pv))
						prop.setProperty(pn, pv);
				}
			}
		}
		
		return prop;
	}

	/**
	 * 获得clientName
	 * @return clientName
	 */
	public String getDefaultClientName() {
		return defaultClientName;
	}

	/**
	 * 设置客户端clientName
	 * @param defaultClientName clientName
	 */
	public void setDefaultClientName(String defaultClientName) {
		this.defaultClientName = defaultClientName;
	}
	
	/**
	 * 获得所有客户端
	 * @return OSFClient Array
	 */
	public OSFClient[] getClients(){
		// Returns a new array of the current clients, so callers can iterate it without touching
		// the map.
		return clients.values().toArray(new OSFClient[0]);
	}
}
