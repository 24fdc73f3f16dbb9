/*
 * Throttles each call at two points, keyed by the context id. START takes a server-wide permit,
 * AFTER_UNPACK takes a per-service one created lazily from the ServiceMeta, and END gives back any
 * semaphore permits held by that id. Rate limiter tokens are never returned. Registering with
 * ServiceManager lets service reloads and threadSize or rateLimit changes reset or retune the
 * per-service limiters.
 */
package com.velvora.osf.common;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceManagerListener;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.runtime.CallTrace;
import com.velvora.osf.server.EventListener;
import com.velvora.osf.server.OutOfLoadException;
import com.google.common.util.concurrent.RateLimiter;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 请求并发控制
 * 
 * 控制维度：本机整体的并发（serverLimitEnabled），以及按ServiceMeta的并发（serviceLimitEnabled）。
 * limitType为thread时用信号量限制并发线程数，为rate时用RateLimiter限制速率；
 * 在clientMaxWait毫秒内获取不到许可则抛出OutOfLoadException。
 */
public class RateLimiterListener implements EventListener,ServiceManagerListener{
	private String limitType = "";// thread/rate
	
	private long clientMaxWait;
	
	private boolean serverLimitEnabled;
	
	private Semaphore smphServer = null;
	private RateLimiter rlServer = null;
	/**
	 * Holds the context ids that own a server semaphore permit, so END releases only what START
	 * actually acquired.
	 */
	private Set<String> serverThreadHolders = new ConcurrentSkipListSet<>();//正在处理的groupId
	
	private boolean serviceLimitEnabled;
	private Map<String, Semaphore> metaSemaphores = new ConcurrentHashMap<>();
	/**
	 * Maps each context id to the exact semaphore it took a permit from. The release then reaches
	 * that instance even after the map of service semaphores has been cleared or rebuilt.
	 */
	private Map<String, Semaphore> metaSmphHolders = new ConcurrentHashMap<>();
	private Map<String, RateLimiter> metaLimiters = new ConcurrentHashMap<>();
	
	public RateLimiterListener(Properties prop) throws OSFException {
		String wait =prop.getProperty("clientMaxWait","3000");
		// Defaults to 3000 milliseconds, the longest a caller waits for a permit at either level.
		this.clientMaxWait = DataElement.valueOf(wait).getLong();
		this.limitType = prop.getProperty("limitType","");
		// Only thread or rate is accepted; an empty or any other value stops construction.
		if(!Arrays.asList("thread","rate").contains(limitType)){
			throw new OSFException(OSFException.S0005_SERVER_CONFIG, "wrong limitType:"+limitType);
		}
		String serverLimit =prop.getProperty("serverLimitEnabled","false");
		this.serverLimitEnabled = "true".equalsIgnoreCase(serverLimit);
		if(serverLimitEnabled){
			if(isThreadLimit()){
				String serverThreadSize = prop.getProperty("serverThreadSize", "");
				// A size of zero or less is only logged, no semaphore or limiter is created, and the
				// server is not limited.
				int size = DataElement.valueOf(serverThreadSize).getInt();
				if(size>0){
					smphServer = new Semaphore(size);
					ARE.getLog(getClass()).info("配置serverThreadSize为："+serverThreadSize);
				}else{
					ARE.getLog(getClass()).error("配置错误serverThreadSize："+serverThreadSize);
				}
			}else{
				String serverRate = prop.getProperty("serverRate", "");
				double size = DataElement.valueOf(serverRate).getDouble();
				if(size>0){
					rlServer = RateLimiter.create(size);
					ARE.getLog(getClass()).info("配置serverRate为："+serverRate);
				}else{
					ARE.getLog(getClass()).error("配置错误serverRate不正确："+serverRate);
				}
			}
			// Server limiting stays on only if a semaphore or limiter was actually built. start
			// relies on this so it never uses a null one.
			serverLimitEnabled = smphServer != null || rlServer != null;
		}
		String metaLimit =prop.getProperty("serviceLimitEnabled","false");
		this.serviceLimitEnabled = "true".equalsIgnoreCase(metaLimit);
		ServiceManager.addListener(this);
	}
	private boolean isThreadLimit(){
		return "thread".equals(limitType);
	}
	
	//////////////////////////////////////////EventListener//////////////////////////////////////////
	
	@Override
    public void onEvent(OSFContext context, int eventType, Object data) throws OSFException {
        if (eventType == CallTrace.START) {
            start(context);
        }
        if (eventType == CallTrace.AFTER_UNPACK) {
            afterUnpack((OsfServiceMessage<?>) data,context);
        }
        if (eventType == CallTrace.END) {
            end(context);
        }
    }
	
	private void start(OSFContext context) throws OutOfLoadException {
		String eventGroupId = context.getId();
		
		if(!serverLimitEnabled){
			return;
		}
		boolean hasThread = false;
		try {
			if(isThreadLimit()){
				hasThread = smphServer.tryAcquire(clientMaxWait, TimeUnit.MILLISECONDS);
				if(hasThread){
					serverThreadHolders.add(eventGroupId);
				}
			}else{
				// In rate mode nothing is recorded, because a taken token has no release.
				hasThread = rlServer.tryAcquire(clientMaxWait, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			// An interrupted wait is logged at debug level and counts as no permit, so the request
			// fails as busy.
			ARE.getLog(getClass()).debug(e);
		}
		
		if (!hasThread) {// 获取不到锁
			throw new OutOfLoadException("Server is busy");
		}
	}

	private void afterUnpack(OsfServiceMessage<?> message, OSFContext context) throws OutOfLoadException {
		String groupId = context.getId();
		
		//deal with service
		if(serviceLimitEnabled){
			Semaphore smphMeta = null;
			RateLimiter rlMeta = null;
			String serviceId = message.serviceMeta().getIdentifier();
			
			if(isThreadLimit()){
				smphMeta = metaSemaphores.get(serviceId);
				// Creation is double-checked under the listener lock, so concurrent first calls
				// for one service share a single semaphore sized by its threadSize.
				if(smphMeta==null){
					synchronized(this){
						smphMeta = metaSemaphores.get(serviceId);
						if(smphMeta==null){
							ServiceMeta sm = message.serviceMeta();
							smphMeta = new Semaphore(sm.getThreadSize());
							metaSemaphores.put(serviceId, smphMeta);
						}
					}
				}
			}else{
				rlMeta = metaLimiters.get(serviceId);
				if(rlMeta==null){
					// The same pattern applies in rate mode, with permits per second taken from
					// the service's rateLimit.
					synchronized(this){
						rlMeta = metaLimiters.get(serviceId);
						if(rlMeta==null){
							ServiceMeta sm = message.serviceMeta();
							rlMeta = RateLimiter.create(sm.getRateLimit());
							metaLimiters.put(serviceId, rlMeta);
						}
					}
				}
			}
			
			boolean hasThread = false;
			try {
				if(isThreadLimit() && smphMeta!=null){
					hasThread = smphMeta.tryAcquire(clientMaxWait, TimeUnit.MILLISECONDS);
					if(hasThread){
						metaSmphHolders.put(groupId,smphMeta);
					}
				}else{
					hasThread = rlMeta.tryAcquire( clientMaxWait, TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
				ARE.getLog(getClass()).debug(e);
			}
			
			if (!hasThread) {// 获取不到锁
				throw new OutOfLoadException("Server is busy for this service, threadSize:"+message.serviceMeta().getThreadSize()+",ratelimit:"+message.serviceMeta().getRateLimit());
			}
		}
	}
	
	private void end(OSFContext context){
		// Returns at once when neither level is enabled. Otherwise it releases at most one server
		// permit and one service permit for this context id.
		if(!serverLimitEnabled && !serviceLimitEnabled){
			return;
		}
		String eventGroupId = context.getId();
		
		if (serverThreadHolders.contains(eventGroupId)) {
			//dealWithServer
			smphServer.release();
			serverThreadHolders.remove(eventGroupId);
		}
		
		Semaphore smphMeta = metaSmphHolders.get(eventGroupId);
		if(smphMeta!=null){
			//dealWithService
			smphMeta.release();
			metaSmphHolders.remove(eventGroupId);
		}
	}
	
	
	
	//////////////////////////////////////////ServiceManagerListener///////////////////////////////////////////////
	@Override
	public void onEnableService(ServiceMeta meta) {
	}
	@Override
	public void onDisableService(ServiceMeta meta) {
	}
	@Override
	public void onReloadServices() {
		// Clearing the maps makes the next request for each service build its limiter from the
		// reloaded metadata. Permits already held are still released to their old semaphores
		// through metaSmphHolders.
		synchronized(this){
			metaSemaphores.clear();
			metaLimiters.clear();
		}
	}
	@Override
	public void serviceMetaChanged(ServiceMeta meta, String attribute) {
		// A semaphore cannot be resized, so on a new threadSize it is removed and rebuilt on the
		// next request. A new rateLimit is instead applied to the existing limiter in place, and a
		// non-numeric value is only logged.
		if("threadSize".equals(attribute)){
			synchronized(this){
				metaSemaphores.remove(meta.getIdentifier());
			}
		}
		if("rateLimit".equals(attribute)){
			synchronized(this){
				RateLimiter rl = metaLimiters.get(meta.getIdentifier());
				if(rl!=null){
					String rate = meta.getAttribute("rateLimit");
					try{
						rl.setRate(Double.parseDouble(rate));
					}catch(NumberFormatException e){
						ARE.getLog(getClass()).error(e);
					}
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * 获取某服务并发等待数量
	 * @param serviceId
	 * @return
	 */
	public int getWaitingCount(String serviceId){
		// Counts the threads queued on the service's semaphore. In rate mode, or for a service
		// without a semaphore yet, the result is 0.
		if(isThreadLimit()){
			Semaphore smph = metaSemaphores.get(serviceId);
			if(smph!=null){
				return smph.getQueueLength();
			}
		}else{
			RateLimiter limiter = metaLimiters.get(serviceId);
			if(limiter!=null){
				return 0;
			}
		}
		return 0;
	}
	/**
	 * 获取所有服务并发等待数量
	 * @return
	 */
	public int getAllWaitingCount(){
		int count = 0;
		// Adds all per-service queue lengths and the server queue length; in rate mode the result
		// stays 0.
		if(isThreadLimit()){
			for(Semaphore s : metaSemaphores.values()){
				count += s.getQueueLength();
			}
			if(smphServer!=null){
				count += smphServer.getQueueLength();
			}
		}
		return count;
	}
}
