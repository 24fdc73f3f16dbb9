/*
 * Stand-in for the vendor runtime's service contract: a service that AREServiceStub creates,
 * starts with init() and stops with shutdown().
 */
package com.velvora.are;

public interface AREService {

	String getServiceId();

	String getServiceClass();

	void init() throws AREException;

	void shutdown();
}
