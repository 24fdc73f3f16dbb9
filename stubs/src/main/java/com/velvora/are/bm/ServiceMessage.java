/*
 * Stand-in for the vendor runtime's client service message: a system head, an application head
 * and a body, either Json or a bean/map of type T (converted to Json by getBody).
 */
package com.velvora.are.bm;

import java.util.Date;

import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonConverter;

public class ServiceMessage<T> {

	private static final String FAILED_CODE = "99";

	private final SysHead sysHead = new SysHead();
	private final AppHead appHead = new AppHead();
	private Json body;
	private T bodyObject;

	public ServiceMessage() {
	}

	public ServiceMessage(Json body) {
		this.body = body;
	}

	/** A response with code 99 and the given message. */
	public static ServiceMessage<?> getFailedMessage(String message) {
		ServiceMessage<Object> m = new ServiceMessage<Object>();
		m.sysHead.setResponseCode(FAILED_CODE);
		m.sysHead.setResponseMessage(message);
		m.sysHead.setResponseTime(new Date());
		return m;
	}

	public SysHead getSysHead() {
		return sysHead;
	}

	public AppHead getAppHead() {
		return appHead;
	}

	/** The body as Json; a body object set by setBodyObject is converted on first call. */
	public Json getBody() {
		if (body == null && bodyObject != null)
			body = JsonConverter.convertToJson(bodyObject);
		return body;
	}

	public void setBody(Json body) {
		this.body = body;
	}

	/** Sets the body as an object (bean, map, Json...); getBody converts it. */
	public void setBodyObject(T bodyObject) {
		this.bodyObject = bodyObject;
		this.body = null;
	}
}
