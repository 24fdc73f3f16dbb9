/*
 * Collects per-service call statistics from server events. START creates a CallTrace and stores it
 * in the request's OSFContext. AFTER_UNPACK binds the request to its service's ServiceRuntime, and
 * each event stamps the trace. END then adds the finished trace to that runtime. The summary
 * getters add up the counters of every runtime in the shared map.
 */
package com.velvora.osf.runtime;

import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.server.EventListener;
import com.velvora.osf.server.ServerModel;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务端的监视器。记录了服务的执行次数，成本等信息。
 * <p>
 * 不要直接修改任何这里的属性！是Server内部使用的。
 */
public class ServerMonitor implements EventListener {
	private final static String
		SERVICE_RUNTIME = "SERVICE_RUNTIME",
		SKIP_MONITOR = "SKIP_MONITOR",
		CALL_TRACE = "CALL_TRACE";
	
	/**
	 * Keyed by service identifier; a concurrent map lets entries be added and read without locking
	 * the whole monitor.
	 */
	private Map<String, ServiceRuntime> serviceRuntimes = new ConcurrentHashMap<>();

	/**
	 * Creates a runtime for each service the server model lists, so those services report zero
	 * counts before their first call.
	 */
	public ServerMonitor(ServerModel server, String monitorConfig) throws OSFException{
		for(ServiceMeta meta : server.getServiceMetas()) {
			ServiceRuntime rt = new ServiceRuntime(meta.getIdentifier());
			rt.setLabel(meta.getLabel());
			serviceRuntimes.put(meta.getIdentifier(), rt);
		}
	}
	
	public int getTotal() {
		int total = 0;
		for(ServiceRuntime sr : serviceRuntimes.values()) {
			total += sr.getTotalCount();
		}
		return total;
	}
	public long getTotalCost() {
		long total = 0;
		for(ServiceRuntime sr : serviceRuntimes.values()) {
			total += sr.getTotalCost();
		}
		return total;
	}
	public int getFailed() {
		int count = 0;
		for(ServiceRuntime sr : serviceRuntimes.values()) {
			count += sr.getFailedCount();
		}
		return count;
	}
	public int getOk() {
		int count = 0;
		for(ServiceRuntime sr : serviceRuntimes.values()) {
			count += sr.getOkCount();
		}
		return count;
	}
	public int getRunning() {
		int count = 0;
		for(ServiceRuntime sr : serviceRuntimes.values()) {
			count += sr.getRunningCount();
		}
		return count;
	}

	@Override
	public void onEvent(OSFContext context, int eventType, Object data) throws OSFException {
		CallTrace trace = null;
		// Every later event reads the trace back from the context, so START must be the first
		// event delivered for a context.
		if(eventType == CallTrace.START) {
			trace = new CallTrace();
			trace.stamp(CallTrace.START);
			context.setObjectAttribute(CALL_TRACE, trace);
		}else {
			trace = (CallTrace)context.getObjectAttribute(CALL_TRACE);
		}
		if(eventType == CallTrace.AFTER_UNPACK) {
			OsfServiceMessage<?> message = (OsfServiceMessage<?>)data;
			String serviceId = message.serviceMeta().getIdentifier();
			ServiceMeta meta = OSFManager.getServiceMeta(serviceId);
			// A service whose skipMonitor attribute is "true" in any letter case has its runtime
			// removed, so its past counts leave the totals. The context is also marked, so this
			// event and later ones are no longer stamped.
			if("true".equalsIgnoreCase(meta.getAttribute("skipMonitor"))) {
				serviceRuntimes.remove(serviceId);
				context.setAttribute(SKIP_MONITOR, "true");
			}else {
				ServiceRuntime rt = serviceRuntimes.get(serviceId);
				if(rt == null) {
					// The second lookup under the lock keeps two racing requests from installing
					// separate runtimes for the same new service.
					synchronized(this) {
						rt = serviceRuntimes.get(serviceId);
						if(rt == null) {
							rt = new ServiceRuntime(serviceId);
							rt.setLabel(message.serviceMeta().getLabel());
							serviceRuntimes.put(serviceId, rt);
						}
					}
				}
				rt.beginTrace(trace);
				context.setObjectAttribute(SERVICE_RUNTIME, rt);
			}
		}
		// Events before AFTER_UNPACK are always stamped, because the skip mark can only be set at
		// that stage.
		String skipMonitorAttr = context.getAttribute(SKIP_MONITOR);
		boolean skipMonitor = (skipMonitorAttr !=null);
		if(!skipMonitor) {
			trace.stamp(eventType);
		}
		if(!skipMonitor) {
			if(eventType == CallTrace.BEFORE_PACK) {
				OsfServiceMessage<?> message = (OsfServiceMessage<?>)data;
				// The response code copied here is what CallTrace.isOk later compares with the ok
				// code.
				trace.setResponseCode(message.getSysHead().getResponseCode());
				trace.setResponseMessage(message.getSysHead().getResponseMessage());
			}
			if(eventType == CallTrace.END){
				ServiceRuntime sr = (ServiceRuntime)context.getObjectAttribute(SERVICE_RUNTIME);
				// Only requests that reached AFTER_UNPACK for a monitored service have a runtime
				// stored, so calls that end earlier never enter the counts.
				if(sr != null) {
					sr.finishTrace(trace);
				}
			}
		}
	}

	public Collection<ServiceRuntime> getServiceRuntimes() {
		return serviceRuntimes.values();
	}
	public ServiceRuntime getServiceRuntime(String serviceId) {
		return serviceRuntimes.get(serviceId);
	}
	/**
	 * Returns a summary without service id, label or ok count; the ok count equals total minus
	 * failed.
	 */
	public ZkServiceData getAsZKData() {
		ZkServiceData data = new ZkServiceData();
		data.setRuntimeEnabled(true);
		
		data.setFailed(getFailed());
		data.setRunning(getRunning());
		data.setTotal(getTotal());
		data.setTotalCost(getTotalCost());
		
		return data;
	}

}
