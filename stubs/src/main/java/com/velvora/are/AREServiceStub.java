/*
 * Stand-in for the vendor runtime's service holder: names a service class and, on each
 * loadService(), makes a new instance of it and calls init().
 */
package com.velvora.are;

public class AREServiceStub {

	private final String serviceId;
	private String serviceClass;

	public AREServiceStub(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	public void loadService() throws AREException {
		try {
			AREService s = (AREService) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
			s.init();
		} catch (AREException e) {
			throw e;
		} catch (Exception e) {
			throw new AREException("Service " + serviceId + " (" + serviceClass + ") can not be loaded", e);
		}
	}
}
