/*
 * Holds per-request state for a service call: request id, caller and server addresses, user,
 * organisation, operation, encoding, locale and a free-form attribute map. setContext binds a
 * context to the current thread and getContext reads it back. The holder is inheritable, so
 * threads started afterwards from that thread see the same context object until clear removes it.
 */
package com.velvora.osf;

import com.velvora.osf.server.ServerModel;
import com.velvora.osf.tool.Tools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 服务执行请求上下文
 *
 */
public class OSFContext {
	
	/**
	 * Backs both the String and the Object attribute accessors, so both views share one set of
	 * keys.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	
	private String serverEncoding;
	
	/**
	 * Parsed form of userLocale, updated together with it in setUserLocale and null until a locale
	 * is set.
	 */
	private Locale uLocale;
	private String userLocale;
	
	/**
	 * 请求的内部ID
	 */
	private String innerRequestId = UUID.randomUUID().toString();
	
	private ServerModel serverModel;
	private String serviceId;
	private String clientAddress;
	private String serverAddress;
	private String userId;
	private String orgId;
	private String operationId;
	
	/**
	 * Thread-bound current context; code that sets it on a pooled thread should call clear when
	 * done, or the next task on that thread sees the old context.
	 */
	private static ThreadLocal<OSFContext> threadLocal = new InheritableThreadLocal<OSFContext>();
	public static void setContext(OSFContext context){
		threadLocal.set(context);
	}
	
	public static OSFContext getContext() {
		return threadLocal.get();
	}
	
	public static void clear() {
		threadLocal.remove();
	}
	
	//get from attributes
	public String getAttribute(String key) {
		// Throws ClassCastException if the key was stored through setObjectAttribute with a value
		// that is not a String.
		return (String) attributes.get(key);
	}

	//set into attributes
	public void setAttribute(String key, String value) { 
		attributes.put(key, value);
	}
	
	public Object getObjectAttribute(String key) {
		return attributes.get(key);
	}

	public void setObjectAttribute(String key, Object value) { 
		attributes.put(key, value);
	}
	
	/**
	 * 设置用户请求地区
	 * @param userLocale
	 */
	public void setUserLocale(String userLocale) {
		// The Locale is recomputed only when the string differs from the current one, so repeated
		// calls with the same value do no parsing.
		if(!Tools.equals(userLocale, this.getUserLocale())) {
			this.userLocale = userLocale;
			this.uLocale = Tools.getLocale(userLocale);
		}
	}
	
	/**
	 * 返回用户请求地区，未设置时返回默认地区
	 * @return
	 */
	public Locale userLocale() {
		return uLocale == null ? Locale.getDefault() : uLocale;
	}

	public String getServerEncoding() {
		return serverEncoding;
	}

	public void setServerEncoding(String serverEncoding) {
		this.serverEncoding = serverEncoding;
	}

	public String getId() {
		return innerRequestId;
	}

	public void setId(String innerRequestId) {
		this.innerRequestId = innerRequestId;
	}

	public ServerModel getServerModel() {
		return serverModel;
	}

	public void setServerModel(ServerModel server) {
		this.serverModel = server;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getUserLocale() {
		return userLocale;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}
}
