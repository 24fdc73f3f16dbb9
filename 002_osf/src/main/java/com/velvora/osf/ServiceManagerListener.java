/*
 * Callbacks for service reload, enable, disable and attribute changes; each method defaults to
 * doing nothing.
 */
package com.velvora.osf;

public interface ServiceManagerListener {
	public default void onReloadServices() {}
	public default void onEnableService(ServiceMeta meta) {}
	public default void onDisableService(ServiceMeta meta) {}
	public default void serviceMetaChanged(ServiceMeta meta,String attributeName) {}
}
