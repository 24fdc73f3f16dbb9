/*
 * Stand-in for the vendor runtime's operation context: who runs the current operation
 * (operation id, user, organisation, locale, server and client addresses), bound to the
 * current thread.
 */
package com.velvora.are.lang;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import com.velvora.are.AREException;

public class OperationContext {

	private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<OperationContext>();

	private String operationId;
	private String userId;
	private String userLocale;
	private String orgId;
	private String serverAddress;
	private String clientAddress;

	/** The context bound to this thread, if any. */
	public static Optional<OperationContext> getContext() {
		return Optional.ofNullable(CURRENT.get());
	}

	/** The context bound to this thread; AREException when there is none. */
	public static OperationContext currentContext() throws AREException {
		OperationContext c = CURRENT.get();
		if (c == null)
			throw new AREException("No operation context on thread " + Thread.currentThread().getName());
		return c;
	}

	/** A new context (not bound): a fresh operation id and the JVM's default locale. */
	public static OperationContext createDefault() {
		OperationContext c = new OperationContext();
		c.operationId = UUID.randomUUID().toString().replace("-", "");
		c.userLocale = Locale.getDefault().toString();
		return c;
	}

	/**
	 * Binds a new context to this thread. The slots x3, x6, x9, x10 and x11 are passed null by
	 * the only caller and are not kept.
	 */
	public static void setContextInfo(String operationId, String userId, String x3, String userLocale, String orgId,
			String x6, String serverAddress, String clientAddress, String x9, String x10, String x11) {
		OperationContext c = new OperationContext();
		c.operationId = operationId;
		c.userId = userId;
		c.userLocale = userLocale;
		c.orgId = orgId;
		c.serverAddress = serverAddress;
		c.clientAddress = clientAddress;
		CURRENT.set(c);
	}

	/**
	 * Sets the named values (operationId, userId, userLocale or userLocal, orgId, serverAddress,
	 * clientAddress; case ignored) on this thread's context, binding a new one when none is
	 * bound. Other names are ignored.
	 */
	public static void setContextInfo(DataElement... values) {
		OperationContext c = CURRENT.get();
		if (c == null) {
			c = new OperationContext();
			CURRENT.set(c);
		}
		for (DataElement v : values) {
			String n = v.getName() == null ? "" : v.getName().toLowerCase();
			String s = v.getString();
			if (n.equals("operationid"))
				c.operationId = s;
			else if (n.equals("userid"))
				c.userId = s;
			else if (n.equals("userlocale") || n.equals("userlocal"))
				c.userLocale = s;
			else if (n.equals("orgid"))
				c.orgId = s;
			else if (n.equals("serveraddress"))
				c.serverAddress = s;
			else if (n.equals("clientaddress"))
				c.clientAddress = s;
		}
	}

	/** Unbinds the context from this thread. */
	public static void clear() {
		CURRENT.remove();
	}

	public String getOperationId() {
		return operationId;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserLocale() {
		return userLocale;
	}

	public String getOrgId() {
		return orgId;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	@Override
	public String toString() {
		return "OperationContext[operationId=" + operationId + ", userId=" + userId + ", orgId=" + orgId
				+ ", userLocale=" + userLocale + ", server=" + serverAddress + ", client=" + clientAddress + "]";
	}
}
