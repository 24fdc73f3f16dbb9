package com.velvora.osf.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 
 * 提供OSF客户端调用上下文信息
 *
 */
public class OSFClientContext {

	private OSFClient client;
	/** 上下文属性信息，{@link ClientHandler}实现可以使用此集合传递数据 */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	
	/**
	 * Random for each context. HttpClient creates a new context per call, so every call gets its
	 * own id unless setId replaces it. getId and getInnerRequestId read this same field.
	 */
	private String innerRequestId = UUID.randomUUID().toString();
	
	public OSFClientContext(OSFClient client) {
		this.client = client;
	}
	
	/**
	 * 获取上下文中的属性 
	 * @param name 属性名称
	 * @return 属性值
	 */
	public String getAttribute(String name){
		// Casts to String, so it throws ClassCastException for object values such as the
		// connection HttpClient stores. Use getObjectAttribute for those.
		return (String) attributes.get(name);
	}
	
	/**
	 * 设置上下文中的属性值
	 * @param name 属性名称
	 * @param value 属性对象
	 */
	public void setAttribute(String name, String value){
		attributes.put(name, value);
	}
	
	/**
	 * 获取上下文中的属性 
	 * @param name 属性名称
	 * @return 属性对象
	 */
	public Object getObjectAttribute(String name){
		return attributes.get(name);
	}
	
	/**
	 * 设置上下文中的属性值
	 * @param name 属性名称
	 * @param value 属性对象
	 */
	public void setObjectAttribute(String name, Object value){
		attributes.put(name, value);
	}
	
	public String getEncoding(){
		return client.getMessageEncoding();
	}

	public String getId() {
		return innerRequestId;
	}
	
	public void setId(String innerRequestId) {
		this.innerRequestId = innerRequestId;
	}

	public OSFClient getClient() {
		return client;
	}

	public String getInnerRequestId() {
		return innerRequestId;
	}
	
}
