package com.velvora.osf.message;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.lang.json.Json;
import com.velvora.are.util.json.JSONElement;
import com.velvora.are.util.json.JSONObject;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.OsfFieldObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * 系统请求头，支持JSON数据元素. Built like {@link AppHead}: fixed fields with bean accessors
 * (names equal to the client's com.velvora.are.bm.SysHead, so the two copy into each other by
 * property name), plus extension fields held as an OsfJsonObject (version 2) or a
 * StrictJSONObject (version 1).
 */
public class SysHead<T extends OsfFieldObject> {

	private String serviceCode;
	private String serviceName;
	private String clientSystemId;
	private String serverSystemId;
	private int serviceMode;
	private Date requestTime;
	private Date responseTime;
	private String terminalAddress;
	private String terminalType;
	private String clientLocale;
	private String orgId;
	private String userId;
	private String responseCode;
	private String responseMessage;
	private String operationId;
	/** Error serial number, set on a response when the service failed unexpectedly. */
	private String esno;

	/**
	 * The fixed fields, in the order the SOAP packer writes them. A single static instance:
	 * _getSysHeadMeta returns this same object.
	 */
	private static FieldMeta sysHeadFieldMeta = new FieldMeta();

	static {
		sysHeadFieldMeta.setType("object");
		sysHeadFieldMeta.setName("sysHead");
		sysHeadFieldMeta.setChildren(new ArrayList<FieldMeta>());
		appendFieldMeta("serviceCode", "Service code", "STRING");
		appendFieldMeta("serviceName", "Service name", "STRING");
		appendFieldMeta("clientSystemId", "Client system id", "STRING");
		appendFieldMeta("serverSystemId", "Server system id", "STRING");
		appendFieldMeta("serviceMode", "Service mode", "INT");
		// Dates travel as text; the original type DATE lets the WSDL declare them as dateTime.
		appendFieldMeta("requestTime", "Request time", "STRING").setOriginalType("DATE");
		appendFieldMeta("responseTime", "Response time", "STRING").setOriginalType("DATE");
		appendFieldMeta("terminalAddress", "Terminal address", "STRING");
		appendFieldMeta("terminalType", "Terminal type", "STRING");
		appendFieldMeta("clientLocale", "Client locale", "STRING");
		appendFieldMeta("orgId", "Organization id", "STRING");
		appendFieldMeta("userId", "User id", "STRING");
		appendFieldMeta("responseCode", "Response code", "STRING");
		appendFieldMeta("responseMessage", "Response message", "STRING");
		appendFieldMeta("operationId", "Operation id", "STRING");
	}

	private static FieldMeta appendFieldMeta(String name, String label, String type) {
		FieldMeta fm = new FieldMeta(name, label, type, "", null);
		sysHeadFieldMeta.getChildren().add(fm);
		return fm;
	}

	/**
	 * 获取系统头字段元数据
	 */
	public static FieldMeta _getSysHeadMeta() {
		return sysHeadFieldMeta;
	}

	//扩展字段
	private FieldMeta exFieldsMeta;
	private T exFields;
	private boolean isVersion2;

	/**
	 * 构造函数,构造时初始化空的扩展字段
	 */
	@SuppressWarnings("unchecked")
	public SysHead(boolean newJson) {
		isVersion2 = newJson;
		try {
			if (newJson) {
				this.exFields = (T) OsfJsonObject.createObject(Json.createObject(), exFieldsMeta);
			} else {
				this.exFields = (T) StrictJSONObject.createObject(JSONObject.createObject());
			}
		} catch (AREException e) {
			// As in AppHead, exFields stays null and the head is still constructed.
			ARE.getLog(getClass()).error(e);
		}
	}

	/**
	 * The extension fields are built from exMeta, so the fields declared there exist from the
	 * start.
	 */
	@SuppressWarnings("unchecked")
	public SysHead(FieldMeta exMeta, boolean newJson) {
		isVersion2 = newJson;
		exFieldsMeta = exMeta;
		if (newJson) {
			this.exFields = (T) exMeta.buildJsonElement(false).getValue();
		} else {
			this.exFields = (T) exMeta.buildJSONElement(false).getValue();
		}
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getClientSystemId() {
		return clientSystemId;
	}

	public void setClientSystemId(String clientSystemId) {
		this.clientSystemId = clientSystemId;
	}

	public String getServerSystemId() {
		return serverSystemId;
	}

	public void setServerSystemId(String serverSystemId) {
		this.serverSystemId = serverSystemId;
	}

	public int getServiceMode() {
		return serviceMode;
	}

	public void setServiceMode(int serviceMode) {
		this.serviceMode = serviceMode;
	}

	public Date getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

	public Date getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(Date responseTime) {
		this.responseTime = responseTime;
	}

	public String getTerminalAddress() {
		return terminalAddress;
	}

	public void setTerminalAddress(String terminalAddress) {
		this.terminalAddress = terminalAddress;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public String getClientLocale() {
		return clientLocale;
	}

	public void setClientLocale(String clientLocale) {
		this.clientLocale = clientLocale;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getEsno() {
		return esno;
	}

	public void setEsno(String esno) {
		this.esno = esno;
	}

	public FieldMeta _getExFieldsMeta() {
		return exFieldsMeta;
	}

	public void setExFieldString(String fieldName, String value) {
		if (isVersion2) {
			getJsonExFields().putElement(fieldName, value);
		} else {
			// As in AppHead: in the older format only fields already present can be set.
			JSONElement element = getJSONExFields().getElementByName(fieldName, false);
			if (element == null) {
				throw new RuntimeException("No this extended field:" + fieldName);
			} else {
				element.setValue(value);
			}
		}
	}

	private StrictJSONObject getJSONExFields() {
		return (StrictJSONObject) exFields;
	}

	private OsfJsonObject getJsonExFields() {
		return (OsfJsonObject) exFields;
	}

	public T getExFields() {
		return exFields;
	}

	boolean isVersion2() {
		return isVersion2;
	}
}
