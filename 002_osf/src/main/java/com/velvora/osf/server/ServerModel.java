/*
 * Base for OSF servers: the constructor reads a Properties object and builds what each request
 * uses, namely the service engine with its controllers, the event manager with its handlers and
 * listeners, an optional service filter with a per-name accept cache, plugins, named transporters
 * and the byte coder. A subclass supplies receive and send. service drives one request through
 * receive, session completion, filtering, before-execute handlers, engine execution, after-execute
 * handlers and send, firing CallTrace events around each stage, while executeEmbedded runs the
 * same pipeline for an in-process call and returns the response. Each constructed instance joins a
 * static list of local servers and ServiceManager's listeners, so enable, disable, change and
 * reload callbacks keep the filter cache current, and destroy undoes both.
 */
package com.velvora.osf.server;

import com.velvora.are.A3Exception;
import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.OperationContext;
import com.velvora.are.lang.StringX;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.ServiceController;
import com.velvora.osf.ServiceEngine;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceManagerListener;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.common.RateLimiterListener;
import com.velvora.osf.common.ZooKeeperPlugin;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.message.BaseServiceMessage;
import com.velvora.osf.message.SysHead;
import com.velvora.osf.runtime.CallTrace;
import com.velvora.osf.runtime.ServerMonitor;
import com.velvora.osf.tool.ResourceLoader;
import com.velvora.osf.tool.Tools;
import com.velvora.osf.transporter.Transporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class ServerModel implements ServiceManagerListener
{
	/**
	 * 服务名，唯一标示一个Servlet或应用
	 */
	protected String serverName;
	/**
	 * Central dispatcher: every event, handler and listener registered during construction is
	 * reached through it, and readBytes, writeBytes, service and executeEmbedded all fire through
	 * it.
	 */
	protected ServerEventManager sem = new ServerEventManager();
	protected ServiceEngine engine = new ServiceEngine();
	/**
	 * Null when no filter is configured, in which case filter lets every service through.
	 */
	protected ServiceFilter serviceFilter;
	/**
	 * Holds the filter's decision per service name so accept runs once per name; entries are
	 * dropped by the ServiceManager callbacks below and the whole map is cleared on reload.
	 */
	protected Map<String, Boolean> filterCache = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Filled only by initPlugin when server.zkenabled is true; plugins are told of init at the end
	 * of initPlugin and of destroy in destroy.
	 */
	protected List<ServerPlugin> plugins = new ArrayList<ServerPlugin>();
	protected ServerMonitor monitor = null;
	protected ZooKeeperPlugin zkPlugin = null;
	protected RateLimiterListener rateLimiter = null;
	/**
	 * Shared by all instances: each constructor appends its server and destroy removes it, and the
	 * static lookups scan it in registration order.
	 */
	private static List<ServerModel> localServers = new ArrayList<ServerModel>();//本机上的所有服务器的信息
	/**
	 * Handed out by getCachedThreadPool and shut down in destroy.
	 */
	protected ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	/**
	 * Keyed by transporter name; emptied and refilled whenever a transporters config is loaded.
	 */
	protected Map<String, Transporter> namedTransporters = new HashMap<String, Transporter>();
	/**
	 * Set as the last step of the constructor, to EOFCoder when server.coderClass is blank.
	 */
	protected ByteCoder coder;
	/**
	 * Held only for getServer and setServer; nothing in this class reads it.
	 */
	protected Object server;
	/**
	 * Kept after construction so isVersion2 can read the per-server flag on each call.
	 */
	protected Properties config;

	/**
	 * Default framing: an incoming message is everything up to the end of the stream, and an
	 * outgoing one is written as-is and flushed.
	 */
	public static class EOFCoder implements ByteCoder
	{
		public byte[] decode(InputStream in, OSFContext context) throws Exception
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int c = -1;
			// Copies in 1024-byte chunks until read returns -1, so a 2500-byte body takes reads of
			// 1024, 1024 and 452 and then -1; the message is complete only when the input stream
			// ends.
			while ((c = in.read(buff)) >= 0)
				baos.write(buff, 0, c);
			return baos.toByteArray();
		}

		public void encode(byte[] payload, OutputStream out, OSFContext context) throws Exception
		{
			out.write(payload);
			out.flush();
		}
	}

	 /**
     * 创建一个服务器，构造器属性：
     * <ul>
     * <li>server.monitorEnabled=false</li>
     * <li>server.coderClass=</li>
     * <li>server.listeners=</li>
     * <li>server.handlers=</li>
     * <li>server.filter=</li>
     * <li>serviceEngine.controllers=</li>
     * <li>server.eventListeners</li>
     * <li>server.zkenabled</li>
     * <li>server.rateLimitConfig</li>
     * <li>server.namedTransportersConfig</li>
     * <li>server.regexFilter.attributeName,</li>
     * <li>server.regexFilter.regex, 值是一个合法的正则表达式</li>
     * </ul>
     * @param config
     * @throws OSFException
     */
    public ServerModel(Properties config) throws OSFException
    {
        // Order matters: the monitor and rate limiter become event listeners first, the filter
        // must exist before checkServiceError filters services, plugins see a server whose engine,
        // handlers and filter are ready, and the coder that readBytes and writeBytes need is set
        // last. A missing serverName is only logged.
        this.config = config;
        serverName = config.getProperty("serverName");
        if (StringX.isEmpty(serverName))
            ARE.getLog(getClass()).error("OSFServer没有配置serverName");
        initMonitor(config);
        initRateLimiter(config);
        initEngine(config);
        initServerHandler(config);
        initFilter(config);
        initServerListener(config);
        initEventListener(config);
        initPlugin(config);
        checkServiceError(config);
        initNamedTransporters(config);
        initCoder(config);
		// Registers for the enable, disable, change and reload callbacks, each of which
		// invalidates filterCache entries.
		ServiceManager.addListener(this);
		registerLocalServer(this);
	}
	
	/**
	 * Incoming pipeline: BEFORE_READ, decode, AFTER_READ with the raw payload, then receive
	 * handlers may replace the bytes, and onReceive listeners see both the raw and the handled
	 * payload; the handled bytes are returned.
	 */
	protected byte[] readBytes(InputStream in, OSFContext context) throws OSFException
	{
		try
		{
			sem.fireEvent(context,CallTrace.BEFORE_READ, null);
			byte[] payload = coder.decode(in, context);
			sem.fireEvent(context,CallTrace.AFTER_READ, payload);
			byte[] handledPayload = sem.fireOnReceiveHandlers(payload, context);
			sem.fireOnReceive(payload, handledPayload, context);
			return handledPayload;
		}
		catch(OSFException osfe)
		{
			// OSFExceptions keep their own code; every other Throwable, Errors included, is
			// wrapped below with code 20.
			throw osfe;
		}
		catch(Throwable e)
		{
			throw new OSFException(20, e, "read and events");
		}
	}
	
	/**
	 * Mirror of readBytes: send handlers transform first, listeners see the original and the
	 * transformed bytes, and the coder writes the transformed ones; the AFTER_WRITE event is given
	 * the original payload.
	 */
	protected void writeBytes(byte[] payload, OutputStream out, OSFContext context) throws OSFException
	{
		try
		{
			byte[] handledPayload = sem.fireBeforeSendHandlers(payload, context);
			sem.fireBeforeSend(payload, handledPayload, context);
			sem.fireEvent(context,CallTrace.BEFORE_WRITE, null);
			coder.encode(handledPayload, out, context);
			sem.fireEvent(context,CallTrace.AFTER_WRITE, payload);
		}
		catch(OSFException osfe)
		{
			throw osfe;
		}
		catch(Throwable e)
		{
			throw new OSFException(20, e, "write and events");
		}
	}
	
	/**
	 * Non-throwing form of filter: true when no filter is set or the service is accepted, false on
	 * a rejection (51) or a filter failure (50).
	 */
	public boolean testFilter(ServiceMeta meta)
	{
		try
		{
			filter(meta);
			return true;
		}
		catch(OSFException e)
		{
			return false;
		}
	}
	
	protected void filter(ServiceMeta meta) throws OSFException
	{
		if(serviceFilter == null)
			return;
		boolean acceptted ;
		try
		{
			// Lookup by service name; on a miss the filter is asked once and its answer,
			// rejections included, is stored, so later calls for that name skip accept until a
			// ServiceManager callback removes the entry.
			Boolean cached = filterCache.get(meta.getName());
			if(cached == null)
			{
				acceptted = serviceFilter.accept(meta);
				filterCache.put(meta.getName(), acceptted);
			}
			else
				acceptted = cached.booleanValue();
		}
		catch(Exception e)
		{
			// An exception from accept is reported as code 50, separate from the plain rejection
			// code 51 below.
			throw new OSFException(50, e);
		}
		if(!acceptted)
			throw new OSFException(51);
	}
	private void initRateLimiter(Properties config) throws OSFException
    {
        // The setting names a resource read through ResourceLoader; when it is blank no limiter is
        // installed and getRateLimiter returns null.
        String rlconfig = config.getProperty("server.rateLimitConfig");
        if (StringX.isEmpty(rlconfig))
        {
            return;
        }
        InputStream in = null;
        try
        {
            in = ResourceLoader.getAsStream(rlconfig);
            // A missing resource fails the same way as a parse error, as code 5, and stops
            // construction.
            if (in == null)
                throw new Exception("No this file:" + rlconfig);
            Properties p = new Properties();
            p.load(in);
            ARE.getLog(getClass()).info("ratelimit内容：" + p);
            rateLimiter = new RateLimiterListener(p);
            // The limiter works as an event listener, so it receives the CallTrace events fired
            // around each call.
            sem.addEventListener(rateLimiter);
        }
        catch (Exception e)
        {
            throw new OSFException(5, e, "初始化流量控制器失败");
        }
        finally
        {
            Tools.tryClose(in);
        }
    }

    private void initPlugin(Properties config) throws OSFException
    {
      
        // Plugins load only when server.zkenabled is 'true' in any case; otherwise plugins stays
        // empty, zkPlugin stays null and isZKEnabled returns false.
        String zkEnable = config.getProperty("server.zkenabled");
        if(!"true".equalsIgnoreCase(zkEnable)){
            ARE.getLog(getClass()).info(serverName + " 处于非集群模式");
            return;
        }
        // The plugin list is this fixed one-entry list, parsed the same way as the configured
        // class lists elsewhere.
        String plugins = "{com.velvora.osf.common.ZooKeeperPlugin}";
        if (!StringX.isSpace(plugins))
        {
            String[] ctl = StringX.parseArray(plugins);
            for (String clazz : ctl)
            {
                try
                {
                    // Each plugin is created with this server passed in; the ZooKeeper one is also
                    // kept in zkPlugin for getZkPlugin and getAnyZKPlugin.
                    ServerPlugin l = (ServerPlugin) Tools.tryGetInstance(clazz, getClass(), this);
                    addPlugin(l);
                    if(l instanceof ZooKeeperPlugin)
                    {
                        this.zkPlugin = (ZooKeeperPlugin) l;
                    }
                }
                catch (Exception e)
                {
                    throw new OSFException(5, e, "初始化plugin插件：" + clazz);
                }
            }
        }
        // Fired only after every plugin is added; a plugin that throws here aborts construction.
        fireOnServerInit(this,config);
    }

    /**
     * Teardown order: plugins first, then the server leaves ServiceManager's listeners and the
     * local list, then each named transporter is closed, then the pool is shut down. A failing
     * plugin or transporter is logged and the remaining steps still run.
     */
    public void destroy()
    {
        try
        {
            fireOnServerDestroy(this);
        }
        catch (OSFException e)
        {
            ARE.getLog(getClass()).error("销毁服务器插件出错", e);
        }
        ServiceManager.removeListener(this);
        unregisterLocalServer(this);
        for(Transporter t: namedTransporters.values())
        {
            try
            {
                t.close();
            }
            catch(Exception e)
            {
                ARE.getLog(getClass()).error(t + "关闭失败", e);
            }
        }
        // Running tasks may finish, but the pool takes no new ones.
        cachedThreadPool.shutdown();
    }

    /**
     * Checks only the services that pass this server's filter; problems are logged and printed to
     * standard error, and construction carries on.
     */
    private void checkServiceError(Properties config)
    {
        List<ServiceMeta> metas = new ArrayList<ServiceMeta>();
        for (ServiceMeta m : ServiceManager.getServiceMetas())
        {
            if (testFilter(m))
                metas.add(m);
        }
        String errors = engine.checkServiceMethod(metas.toArray(new ServiceMeta[0]), serverName);
        if (errors != null)
        {
            ARE.getLog(getClass()).error(errors);
            System.err.print(errors);
        }
    }
	/**
	 * server.listener初始化方法
	 * @param config
	 * @throws OSFException
	 */
	private void initServerListener(Properties config) throws OSFException
	{
		// Each listed class is created with this server and must be a BytePayloadServerListener;
		// the first class that fails aborts construction with code 5 naming it.
		String listeners = config.getProperty("server.listeners");
		if(!StringX.isSpace(listeners))
		{
			String[] ctl = StringX.parseArray(listeners);
			for(String clazz:ctl)
			{
				try
				{
					BytePayloadServerListener l = (BytePayloadServerListener)Tools.tryGetInstance(clazz,getClass(),this);
					sem.addServerListener(l);
				}
				catch(Exception e)
				{
					throw new OSFException(5,e,"初始化监听器："+clazz);
				}
			}
		}
	}
	private void initEventListener(Properties config) throws OSFException
    {
        // Same pattern as the server listeners, but each class must be an EventListener and joins
        // the event listeners that receive CallTrace events.
        String listeners = config.getProperty("server.eventListeners");
        if(!StringX.isSpace(listeners))
        {
            String[] ctl = StringX.parseArray(listeners);
            for(String clazz:ctl)
            {
                try
                {
                    EventListener l = (EventListener)Tools.tryGetInstance(clazz,getClass(),this);
                    sem.addEventListener(l);
                }
                catch(Exception e)
                {
                    throw new OSFException(5,e,"初始化initEventListener："+clazz);
                }
            }
        }
    }
	
	private void initFilter(Properties config) throws OSFException
    {
        // A custom filter class is set first; a server.filter.regex value, when present, then
        // replaces it with a RegexServiceFilter.
        String filterClass = config.getProperty("server.filter");
        if(!StringX.isSpace(filterClass))
        {
            try
            {
                serviceFilter = (ServiceFilter) Tools.tryGetInstance(filterClass,getClass(),this);
            }
            catch (Exception e)
            {
                throw new OSFException(5, e , "initServiceFilter "+filterClass);
            }
        }
        String innerReg = config.getProperty("server.filter.regex");
        if(!StringX.isSpace(innerReg))
        {
            try
            {
                // The value must be exactly an attribute name and a regex joined by '=':
                // 'group=^loan.*' splits into attribute 'group' and regex '^loan.*', while 'a=b=c'
                // splits into three parts and is rejected, so the regex here cannot contain '='.
                String[] segs = innerReg.split("=");
                if(segs.length!=2)
                {
                    throw new Exception("illegal server.filter.regex : " +
                    		innerReg+" legal pattern is 'attributeName=regex' ");
                }
                RegexServiceFilter filter = new RegexServiceFilter();
                initRegexFilter(filter,segs[0],segs[1]);
                serviceFilter = filter;
            }
            catch (Exception e)
            {
                throw new OSFException(5, e , "initServiceFilter "+filterClass);
            }
        }
        else
        {
            // Without the combined key the separate keys apply: a RegexServiceFilter is created
            // only if the attribute name is set and no custom filter exists, a custom filter that
            // is a RegexServiceFilter is also set up from these keys, and initRegexFilter then
            // fails if either key is missing.
            String filterAttributeName = config.getProperty("server.regexFilter.attributeName");
            if(filterAttributeName!=null && serviceFilter==null)
                serviceFilter = new RegexServiceFilter();
            if(serviceFilter instanceof RegexServiceFilter)
            {
                String regex = config.getProperty("server.regexFilter.regex");
                initRegexFilter((RegexServiceFilter)serviceFilter,filterAttributeName, regex);
            }
        }
    }

    /**
     * Both values are set on the filter and the regex is then compiled, so a bad pattern fails at
     * startup rather than on the first filtered request.
     */
    private void initRegexFilter(RegexServiceFilter sf,String attributeName, String regex) throws OSFException
    {
        if(attributeName==null)
            throw new OSFException(5,"No RegexServiceFilter.attributeName");
        if(regex ==null)   
            throw new OSFException(5,"No RegexServiceFilter.regex");
        sf.setAttributeName(attributeName);
        sf.setRegex(regex);
        try
        {
            // The compiled pattern is discarded; compiling only validates it.
            Pattern.compile(regex);
        }
        catch (PatternSyntaxException e)
        {
            throw new OSFException(5,"RegexServiceFilter.regex("+regex+") is not a legal regex");
        }
    }
	
	private void initServerHandler(Properties config) throws OSFException
	{
		// Each listed class must be a BytePayloadServerHandler and is added to the event manager
		// in list order; the first failure aborts construction.
		String handlers = config.getProperty("server.handlers");
		if(!StringX.isSpace(handlers))
		{
			String[] ctl = StringX.parseArray(handlers);
			for(String clazz:ctl)
			{
				try
				{
					BytePayloadServerHandler h = (BytePayloadServerHandler)Tools.tryGetInstance(clazz,getClass(),this);
					sem.addServerHandler(h);
				}
				catch(Exception e)
				{
					throw new OSFException(5,e,"初始化监听器："+clazz);
				}
			}
		}
	}
	
	private void initEngine(Properties config) throws OSFException
	{
		// Controllers are added to the engine in list order; the first class that cannot be
		// created or cast aborts construction with code 5.
		String controllers = config.getProperty("serviceEngine.controllers");
		if(!StringX.isSpace(controllers))
		{
			String[] ctl = StringX.parseArray(controllers);
			for(String clazz:ctl)
			{
				try
				{
					ServiceController sc = (ServiceController)Tools.tryGetInstance(clazz,getClass(),this);
					engine.addServiceController(sc);
				}
				catch(Exception e)
				{
					throw new OSFException(5,e,"初始化引擎报错，报错类："+clazz);
				}
			}
		}
	}
	
	private void initMonitor(Properties config) throws OSFException
	{
		try
		{
			String monitorConfig = config.getProperty("server.monitorEnabled");
			// Monitoring is on only for 'true' in any case; the monitor also joins the event
			// listeners so it receives the CallTrace events.
			if("true".equalsIgnoreCase(monitorConfig))
			{
				monitor = new ServerMonitor(this,monitorConfig);
				//增加到listener中去
				sem.addEventListener(monitor);
				ARE.getLog(this.getClass()).info(serverName+" 启用监控");
			}
			else
			{
				ARE.getLog(this.getClass()).info(serverName +" 未启用监控");
			}
		}
		catch(OSFException e)
		{
			throw new OSFException(5, e , "xx");
		}
	}
	
	private void initNamedTransporters(Properties config) throws OSFException
	{
		try
		{
            String namedTransportersConfig = config.getProperty("server.namedTransportersConfig");
            // Unlike the other init steps, a bad transporters config only logs a warning, and the
            // server starts with whatever namedTransporters then holds.
            if (!StringX.isEmpty(namedTransportersConfig))
            {
                try
                {
                    setNamedTransportersConfig(namedTransportersConfig);
                }
                catch (Exception e)
                {
                    ARE.getLog(getClass()).warn("初始化命名报文传输器出错:" + namedTransportersConfig, e);
                }
            }
		}
		catch (Exception e)
        {
            throw new OSFException(5, e , "xx");
        }
	}
	
	private void initCoder(Properties config) throws OSFException
	{
		// A blank server.coderClass falls back to EOFCoder; otherwise the class is created with
		// ServerModel.class as the lookup class rather than the subclass.
		String decoderClass = config.getProperty("server.coderClass");
		if(!StringX.isEmpty(decoderClass))
		{
			try
			{
				coder = (ByteCoder)Tools.tryGetInstance(decoderClass, ServerModel.class, this);
			}
			catch(Exception e)
			{
				throw new OSFException(5,e,"实例化decoderClass："+decoderClass);
			}
		}
		else
		{
			coder = new EOFCoder();
		}
	}
	public ServiceEngine getEngine()
	{
		return engine;
	}
	
	public ServiceFilter getServiceFilter()
	{
		return serviceFilter;
	}
	public ServerMonitor getMonitor()
	{
		return monitor;
	}
	@Override
	public void onReloadServices()
	{
		// A reload may change any service, so every cached decision is dropped.
		filterCache.clear();
	}
	protected void addPlugin(ServerPlugin plugin)
	{
		plugins.add(plugin);
	}
	protected void removePlugin(ServerPlugin plugin)
	{
		plugins.remove(plugin);
	}
	protected void clearPlugins()
	{
		plugins.clear();
	}
	/**
	 * Plugins are told in the order they were added; the first one that throws stops the loop and
	 * its exception propagates.
	 */
	protected void fireOnServerInit(ServerModel server,Properties config) throws OSFException
	{
		for(ServerPlugin l : plugins)
			l.onServerInit(server,config);
	}
	protected void fireOnServerDestroy(ServerModel server) throws OSFException
	{
		for(ServerPlugin l : plugins)
			l.onServerDestroy(server);
	}
	@Override
	public void onEnableService(ServiceMeta meta)
	{
		// Removing the entry makes the next filter call ask the service filter again for this
		// name.
		filterCache.remove(meta.getName());
	}
	@Override
	public void onDisableService(ServiceMeta meta)
	{
		filterCache.remove(meta.getName());
	}
	/**
	 * 建立一个{@link OSFContext}，用于运行时
	 */
	public OSFContext createOSFContext()
	{
		// The new context is made current before it is filled, tied to this server and given the
		// server locale from the OSF config; completeSession may later replace that locale with
		// the client's.
		OSFContext context = new OSFContext();
		OSFContext.setContext(context);
		context.setServerModel(this);
		context.setUserLocale(ServiceManager.getOSFConfig().getServerLocale());
		return context;
	}
	@Override
	public void serviceMetaChanged(ServiceMeta meta, String attribute)
	{
		filterCache.remove(meta.getName());
	}
	
	public boolean isZKEnabled(){        
	    // True only when initPlugin created a ZooKeeperPlugin.
	    return zkPlugin != null;
	}
    public boolean isMonitorEnabled(){
        return monitor != null;
    }
    public static List<ServerModel> getLocalServers()
    {
        // Returns the shared list itself, so changes made through it affect every lookup.
        return localServers;
    }
    
    public static ServerModel getLocalServer(String servletName)
    {
        // Linear scan by getName that returns the first match in registration order, or null.
        for (ServerModel s : getLocalServers())
        {
            if (servletName.equals(s.getName()))
            {
                return s;
            }
        }
        return null;
    }
    protected static void registerLocalServer(ServerModel server){
        localServers.add(server);
    }
    protected static void unregisterLocalServer(ServerModel server){
        localServers.remove(server);
    }
    
    public static ZooKeeperPlugin getAnyZKPlugin(){
        // Returns the plugin of the first registered server that has one, or null when none does.
        for (ServerModel server : getLocalServers())
        {
            if(server.getZkPlugin()!=null)
                return server.getZkPlugin();
        }
        return null;
    }
    public ZooKeeperPlugin getZkPlugin()
    {
        return zkPlugin;
    }

    public RateLimiterListener getRateLimiter()
    {
        return rateLimiter;
    }

    public ServerEventManager getEventManager()
    {
        return sem;
    }

    /**
     * Fills the request context from the system head and reconciles it with the thread's
     * OperationContext. The service id comes from the request meta, and a non-empty head locale or
     * operation id overrides the context. Which side wins for user, org and locale depends on
     * whether an OperationContext is already present, and the controlOperationContext attribute
     * records whether this call set it and so must clear it.
     */
    protected void completeSession(OsfServiceMessage<?> request)
    {
        OSFContext context = request.context();
        context.setServiceId(request.serviceMeta().getIdentifier());
        SysHead<?> sysHead = request.getSysHead();
        String clientLocale = sysHead.getClientLocale();
        String opId = sysHead.getOperationId();
        if (!StringX.isEmpty(clientLocale))
            context.setUserLocale(clientLocale);
        if (!StringX.isEmpty(opId))
            context.setOperationId(opId);
        // No operation info on the thread: head values fill the context, the context is published
        // as the thread's OperationContext, and this call takes charge of clearing it.
        if (!OperationContext.getContext().isPresent())
        {
            String userId = sysHead.getUserId();
            String orgId = sysHead.getOrgId();

            if (!StringX.isEmpty(userId))
                context.setUserId(userId);
            if (!StringX.isEmpty(orgId))
                context.setOrgId(orgId);

            OperationContext.setContextInfo(context.getOperationId(), context.getUserId(), null, context.getUserLocale(),
                    context.getOrgId(), null, context.getServerAddress(), context.getClientAddress(), null, null, null);

            context.setAttribute("controlOperationContext","true");
        }
        else
        { // 如果当前线程变量有操作信息，直接采用
            // Existing thread info wins: its user and org overwrite both context and head, and the
            // head's locale and operation id are replaced only when the head carried them.
            OperationContext oc = OperationContext.getContext().get();
            String userId = oc.getUserId();
            String orgId = oc.getOrgId();
            if (!StringX.isEmpty(userId))
            {
                context.setUserId(userId);
                sysHead.setUserId(userId);
            }

            if (!StringX.isEmpty(orgId))
            {
                context.setOrgId(orgId);
                sysHead.setOrgId(orgId);
            }

            // 报文头带有语言时，优先采用线程变量中的语言，否则采用context中的语言
            if (!StringX.isEmpty(clientLocale))
            {
                // For example, a head locale 'en' with a thread locale 'zh_CN' is rewritten to
                // 'zh_CN'; with no thread locale it becomes the context locale, which was set to
                // 'en' above.
                if (!StringX.isEmpty(oc.getUserLocale()))
                    sysHead.setClientLocale(oc.getUserLocale());
                else
                    sysHead.setClientLocale(context.getUserLocale());
            }

            if (!StringX.isEmpty(opId))
                sysHead.setOperationId(oc.getOperationId());

            //线程变量不由本次调用负责清理
            context.setAttribute("controlOperationContext","false");

            if (!StringX.isEmpty(clientLocale))
            {
                // The head's original locale, not the rewritten one, is stored in the thread's
                // OperationContext as the userLocal element.
                OperationContext.setContextInfo(DataElement.valueOf("userLocal",clientLocale));
            }           
             
        }
    }
	/**
     * 取服务名称，一般各服务有唯一的服务名，主要在集群日志等地方作区分，可选
     * @return
     */
    public String getName()
    {
        return serverName;
    }
	/**
     * 取通过本服务器过滤的服务集合
     * @return
     */
    public List<ServiceMeta> getServiceMetas()
    {
        // Builds a new list on each call from ServiceManager's services that pass testFilter, so
        // it reflects the filter and cache state at that moment.
        List<ServiceMeta> metas = new ArrayList<ServiceMeta>();
        for (ServiceMeta m : ServiceManager.getServiceMetas())
        {
            if (testFilter(m))
                metas.add(m);
        }
        return metas;
    }

    public ExecutorService getCachedThreadPool()
    {
        return cachedThreadPool;
    }
    
    private void setNamedTransportersConfig(String namedTransportersConfig) throws Exception
    {        
        if(!StringX.isSpace(namedTransportersConfig))
        {
            // The map is cleared before the resource is read, so a missing or unreadable file
            // leaves no named transporters at all.
            namedTransporters.clear();
            List<Transporter> list =null;
            InputStream in = null;
            try
            {
                in = ResourceLoader.getAsStream(namedTransportersConfig);
                if (in == null)
                    throw new OSFException(5, "No this namedTransportersConfig:" + namedTransportersConfig);
                list = Tools.buildListFromXml(in);
            }
            finally
            {
                Tools.tryClose(in);
            }
            // Keyed by getName, so when two transporters share a name only the later one stays in
            // the map.
            for (Transporter t : list)
                namedTransporters.put(t.getName(), t);
            ARE.getLog(getClass()).info("加载namedTransporters完成：" + namedTransporters.keySet());
        }   
    }

	
	public Transporter getNamedTransporter(String name)
	{
		// A missing name logs a warning and returns null, which callers must check.
		Transporter t = namedTransporters.get(name);
		if(t == null)
			ARE.getLog(this.getClass()).warn("没有命名传输器："+name);
		return t;
	}
	/**
	 * 把文本转为服务调用信息
	 * @param in
	 * @param context
	 * @return
	 * @throws OSFException
	 */
	protected abstract OsfServiceMessage<?> receive(InputStream in,OSFContext context) throws OSFException;
	/**
	 * 把服务调用结果写出
	 * @param um
	 * @param out
	 * @param context
	 * @throws OSFException
	 */
	protected abstract void send(OsfServiceMessage<?> um,OutputStream out,OSFContext context) throws OSFException;
	/**
	 * Handles one request on the calling thread. Any failure except OutOfLoadException becomes an
	 * error response so send still runs; OutOfLoadException is rethrown with no reply. The finally
	 * block sets response time and serial number, sends, fires the end events and releases thread
	 * state, each guarded so one failure does not stop the next.
	 */
	public void service(InputStream in,OutputStream out, OSFContext context) throws OutOfLoadException
	{
		OsfServiceMessage<?> request = null, response = null;
		// Placeholder service id for the error log when the request cannot be parsed.
		String serviceId = "未解析出";
		boolean hasIdleThread = true;
		// Starts with the context locale and switches to the request's after completeSession, so
		// error messages use the client's language once the request is parsed.
		Locale locale = context.userLocale();
		try
		{
            OSFContext.setContext(context);
			sem.fireEvent(context,CallTrace.START, null);
            sem.fireStart(context);
			request = receive(in,context);//读取报文并转换为服务消息
			completeSession(request);
			locale = request.context().userLocale();//支持多语言
			ServiceMeta serviceMeta = request.serviceMeta();
			serviceId = serviceMeta.getIdentifier();
			// Filtering comes after completeSession, so a rejected service still has a filled
			// context, and its code 51 reaches the client through the catch below.
			filter(serviceMeta); //过滤
			OsfServiceMessage<?> handledRequest = sem.fireBeforeExecuteHandlers(request, context);//执行前处理
			sem.fireBeforeExecute(request, handledRequest, context);
			sem.fireEvent(context,CallTrace.BEFORE_CALL, handledRequest);
			// The engine gets the original request; handledRequest goes only to the listeners and
			// the BEFORE_CALL event.
			response = engine.executeService(serviceMeta, request, context);
			sem.fireEvent(context,CallTrace.AFTER_CALL, response);
			OsfServiceMessage<?> handledResponse = sem.fireAfterExecuteHandlers(response, context);
			sem.fireAfterExecute(response, handledResponse, context);
			// After-execute handlers may replace the response, and the replaced one is what gets
			// sent.
			response = handledResponse;
		}
		catch(OutOfLoadException oole)
		{
			ARE.getLog(getClass()).debug("OutOfLoad "+new OSFException(90, oole.getArguments()).getMessage());
			hasIdleThread = false;//负载已满，不回写响应
			// The finally block still fires the end events and clears thread state for this case.
			throw oole;
		}
		catch(Throwable e)
		{
			// Each failure gets a fresh serial number, logged with the service id and set as ESNO
			// in the response head so a client report can be matched to the log.
			String esno = OSFManager.getOSFConfig().nextSerialNo();
			ARE.getLog(this.getClass()).error("[ESNO="+esno+"] serviceId=" + serviceId, e);//记录错误日志
			// A response produced before the failure is reused; otherwise a generic '99' response
			// is built from the request.
			if(response == null)response = BaseServiceMessage.createResponseMessage(request, "99", "");
			response.getSysHead().setEsno(esno);
			SysHead head = response.getSysHead();
			if(e instanceof A3Exception)
			{
				A3Exception a3e = (A3Exception)e;
				head.setResponseCode(a3e.getErrorCode());
                if(isSafeA3Exception(a3e)){//非AREException的错误信息可直接返回
                	head.setResponseMessage(a3e.getErrorMessage(locale));
                }
                else
                {
                    if(OSFManager.getOSFConfig().isOriginalErrorExposed()){ //开放错误信息
                    	head.setResponseMessage(a3e.getErrorMessage(locale));
                    }
                }
			}
			else
			{
                if(OSFManager.getOSFConfig().isOriginalErrorExposed()){ //开放错误信息
				    head.setResponseMessage(e.getMessage());
                }
				// Other exceptions map by type to a fixed code, for example NullPointerException
				// to 'AJES0101' and SQLException to 'AJES0103'; any unlisted type gets '99'.
				if(e instanceof StringIndexOutOfBoundsException)
					head.setResponseCode("AJES0105");
				else if(e instanceof ClassNotFoundException)
					head.setResponseCode("AJES0104");
				else if(e instanceof SQLException)
					head.setResponseCode("AJES0103");
				else if(e instanceof IOException)
					head.setResponseCode("AJES0102");
				else if(e instanceof NullPointerException)
					head.setResponseCode("AJES0101");
				else
					head.setResponseCode("99"); 
			}
			// No response leaves without a message: with exposure off, a NullPointerException's
			// response message becomes 'AJES0101'.
			if(StringX.isEmpty(head.getResponseMessage()))
				head.setResponseMessage(head.getResponseCode());
		}
		finally
		{
		    // False only after OutOfLoadException.
		    if (hasIdleThread)
		    {
	            try
	            {
	                response.getSysHead().setResponseTime(new Date());
	                // An existing response serial number is kept; a new one is assigned only when
	                // it is empty.
	                if (StringX.isEmpty(response.getAppHead().getResponseSerialno()))
	                    response.getAppHead().setResponseSerialno(OSFManager.getOSFConfig().nextSerialNo());
	                // Errors from send are logged and do not propagate out of service.
	                send(response, out, context);
	            }
	            catch (Throwable e)
	            {
	                ARE.getLog(this.getClass()).error("send", e);
	            }
		    }

		    try
            {
                sem.fireEnd(context);
                sem.fireEvent(context,CallTrace.END, null);
            }
            catch (Throwable e)
            {
                ARE.getLog(this.getClass()).error(e);
            }
		    
		    //释放当前访问者的线程变量
            if("true".equals(context.getAttribute("controlOperationContext")))
            {
                OperationContext.clear();
            }

            // The OSF context is released in every case, unlike the conditional OperationContext
            // clear above.
            OSFContext.clear();
		}
	}
	private boolean isSafeA3Exception(A3Exception a3e)
	{
		// Only AREException counts as unsafe; the message of any other A3Exception may go back to
		// the client.
		return !(a3e instanceof AREException);
	}
	
	 /**
     * 内部调用服务的方法，clientRequest会被填充到新建的请求报文中
     * @param clientRequest  输入
     * @param context  输入
     * @param meta  输入
     * @return
     * @throws OutOfLoadException
     */
	public OsfServiceMessage<?> executeEmbedded(ServiceMessage clientRequest, OSFContext context, ServiceMeta meta) throws OutOfLoadException
	{
	    // Runs the same pipeline as service for an in-process caller: a request is built for meta
	    // and filled from clientRequest, and the handled response is returned instead of sent.
	    // Errors become an error response exactly as in service, and OutOfLoadException is
	    // rethrown.
	    Locale locale = context.userLocale();
        OsfServiceMessage<?> request = null, response = null;
        try
        {
            OSFContext.setContext(context);
            // The fully qualified name is needed because the imported ServiceMessage is a
            // different class with the same simple name.
            request = com.velvora.osf.message.ServiceMessage.createRequestMessage(meta);
            request.fill(clientRequest);
            
            // The START events fire after the request is built, so a failure while building or
            // filling it reaches the catch without a START event.
            sem.fireEvent(context,CallTrace.START, null);
            sem.fireStart(context);
            
            completeSession(request);
            
            locale = request.context().userLocale();
            ServiceMeta serviceMeta = request.serviceMeta();
            filter(serviceMeta);
            OsfServiceMessage<?> handledRequest = sem.fireBeforeExecuteHandlers(request, context);
            sem.fireBeforeExecute(request, handledRequest, context);
            sem.fireEvent(context,CallTrace.BEFORE_CALL, handledRequest);
            response = engine.executeService(serviceMeta, request, context);
            sem.fireEvent(context,CallTrace.AFTER_CALL, response);
            OsfServiceMessage<?> handledResponse = sem.fireAfterExecuteHandlers(response, context);
            sem.fireAfterExecute(response, handledResponse, context);
            response = handledResponse;
            
        }
        catch(OutOfLoadException oole)
        {
            ARE.getLog(this.getClass()).debug("OutOfLoad "+new OSFException(90, oole.getArguments()).getMessage());
            throw oole;
        }
        catch(Throwable e)
        {
            String esno = OSFManager.getOSFConfig().nextSerialNo();
            ARE.getLog(this.getClass()).error("[ESNO="+esno+"] serviceId=" + meta.getIdentifier(), e);
            if(response == null)response = com.velvora.osf.message.ServiceMessage.createResponseMessage(request, "99", "");
            response.getSysHead().setEsno(esno);
            SysHead head = response.getSysHead();
            if(e instanceof A3Exception)
            {
                A3Exception a3e = (A3Exception)e;
                head.setResponseCode(a3e.getErrorCode());
                if(isSafeA3Exception(a3e)){
                    head.setResponseMessage(a3e.getErrorMessage(locale));
                }
                else
                {
                    if(OSFManager.getOSFConfig().isOriginalErrorExposed()){ //开放错误信息
                        head.setResponseMessage(a3e.getErrorMessage(locale));
                    }
                }
            }
            else
            {
                if(OSFManager.getOSFConfig().isOriginalErrorExposed()){ //开放错误信息
                    head.setResponseMessage(e.getMessage());
                }
                if(e instanceof StringIndexOutOfBoundsException)
                    head.setResponseCode("AJES0105");
                else if(e instanceof ClassNotFoundException)
                    head.setResponseCode("AJES0104");
                else if(e instanceof SQLException)
                    head.setResponseCode("AJES0103");
                else if(e instanceof IOException)
                    head.setResponseCode("AJES0102");
                else if(e instanceof NullPointerException)
                    head.setResponseCode("AJES0101");
                else
                    head.setResponseCode("99"); 
            }
            if(StringX.isEmpty(head.getResponseMessage()))
                head.setResponseMessage(head.getResponseCode());
        }
        finally
        {
            try
            {
                // Response time and serial number are set as in service, but a failure here is
                // only logged and the response is still returned.
                response.getSysHead().setResponseTime(new Date());
                if(StringX.isEmpty(response.getAppHead().getResponseSerialno()))
                    response.getAppHead().setResponseSerialno(OSFManager.getOSFConfig().nextSerialNo());
            }
            catch (Throwable e)
            {
                ARE.getLog(this.getClass()).error("", e);
            }
            try
            {
                sem.fireEnd(context);
                sem.fireEvent(context,CallTrace.END, null);
            }
            catch (Throwable e)
            {
                ARE.getLog(this.getClass()).error(e);
            }
            if("true".equals(context.getAttribute("controlOperationContext")))
            {
                OperationContext.clear();
            }
            OSFContext.clear();
        }
        return response;
	}
	
	public ByteCoder getDecoder()
	{
		// The same coder serves both readBytes and writeBytes.
		return coder;
	}
	protected void setDecoder(ByteCoder decoder)
	{
		// Replacing the coder affects every later readBytes and writeBytes call on this server.
		this.coder = decoder;
	}
    public Object getServer()
    {
        return server;
    }
 
    public void setServer(Object server)
    {
        this.server = server;
    }
    
    public boolean isVersion2()
    {
        // A non-empty per-server 'version2' property decides, so 'TRUE' gives true and any other
        // value such as 'no' gives false; when it is absent the global OSF config setting is used.
        // The property is read again on every call.
        String useNewJson = config.getProperty("version2");
        if(!StringX.isEmpty(useNewJson))
        {
            return "true".equalsIgnoreCase(useNewJson);
        }
        else
        {
            return OSFManager.getOSFConfig().isVersion2();
        }
    }
}
