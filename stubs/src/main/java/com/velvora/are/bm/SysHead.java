/*
 * Stand-in for the vendor runtime's client message system head: bean properties named like the
 * JSON "sysHead" keys, plus extension fields (any other head key) in a JsonObject.
 */
package com.velvora.are.bm;

import java.util.Date;

import com.velvora.are.lang.json.JsonObject;

public class SysHead {

	/** serviceMode of a request whose caller does not wait for the answer. */
	public static final int SERVICE_MODE_ASYNC = 1;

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
	private String esno;
	private final JsonObject exFields = new JsonObject();

	/** Names the service to call (as serviceName); null leaves the head unchanged. */
	public void setServiceId(String serviceId) {
		if (serviceId != null)
			this.serviceName = serviceId;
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

	/** The head's other fields (never null). */
	public JsonObject getExFields() {
		return exFields;
	}
}
