/*
 * Abstract base for the process-wide registry of ServiceMeta objects, loaded as the ARE service
 * with id OSF. The static methods route through one shared instance. getManager loads that
 * instance lazily through an ARE service stub, which defaults to OSFManager, and init records it
 * once the subclass's initManager succeeds. Enabling, disabling and reloading notify the
 * registered ServiceManagerListeners; subclasses supply lookup, storage and configuration.
 */
package com.velvora.osf;

import com.velvora.are.A3Exception;
import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.AREService;
import com.velvora.are.AREServiceStub;
import com.velvora.osf.manager.OSFManager;

import java.util.ArrayList;
import java.util.List;

public abstract class ServiceManager implements AREService{
	protected ServiceManager() {
	}
	
	public abstract ServiceMeta getServiceMetaByCode(String code);
	public abstract ServiceMeta getServiceMetaByName(String name);
	
	public abstract void removeServiceMeta(String codeOrName);
	public abstract void addServiceMeta(ServiceMeta meta);
	
	/**
	 * Code takes precedence; a name is tried only when no meta has that code.
	 */
	public ServiceMeta getMeta(String codeOrName){
		ServiceMeta meta = getServiceMetaByCode(codeOrName);
		if(meta==null)
			return getServiceMetaByName(codeOrName);
		
		return meta;
	}
	
	public abstract ServiceMeta[] getMetas();
	
	protected abstract void initManager() throws A3Exception;
	protected abstract void shutdownManager();
	
	/**
	 * manager and managerClass are set only after initManager succeeds, so a failed init leaves
	 * the previous singleton in place. AREExceptions pass through unchanged and any other
	 * exception is wrapped.
	 */
	public final void init() throws AREException {
		try {
			initManager();
			manager = this;
			managerClass = getClass().getName();
		} catch (AREException aree) {
			throw aree;
		} catch (Exception ex) {
			throw new AREException("Init Service manager failed!", ex);
		}
	}
	
	public final void shutdown() {
		shutdownManager();
	}
	
	protected static String managerClass;

	@Override
	public String getServiceClass() {
		return managerClass;
	}

	@Override
	public String getServiceId() {
		return serviceId;
	}
	
	/**
	 * Per-instance list with no synchronisation; reloadServiceMetas copies it to the new instance.
	 */
	protected List<ServiceManagerListener> listener = new ArrayList<ServiceManagerListener>(); 
	
	protected volatile static ServiceManager manager;
	
	public final static String serviceId = "OSF";
	
	public static ServiceManager getManager() {
		// Double-checked locking on the volatile field. This method never assigns manager itself;
		// only init does, so if loading fails or never reaches init, the error is logged and null
		// is returned.
		if(manager==null) {
			synchronized(ServiceManager.class) {
				if(manager==null) {
					AREServiceStub s = ARE.getServiceStub(serviceId);
					if(s==null) {
						s = new AREServiceStub(serviceId);
						s.setServiceClass(OSFManager.class.getName());
					}
					try {
						s.loadService();
					} catch (AREException ex) {
						ARE.getLog(ServiceManager.class).error("OSF服务加载失败",ex);
					}
				}
			}
		}
		return manager;
	}
	
	public static boolean reloadServiceMetas() {
		boolean r;
		synchronized(ServiceManager.class) {
			ServiceManager m = manager;
			manager = null;
			// Drops the current instance and loads a new one; if loading yields nothing, false is
			// returned and manager stays null. Listeners move to the new instance only when both
			// the old and the new instance exist, and only then is onReloadServices fired.
			r = getManager() !=null;
			if(r && m!=null) {
				manager.listener.addAll(m.listener);
				manager.fireReloadListeners();
			}
		}
		
		return r;
	}
	
	public static void enableService(String serviceCodeOrName) {
		ServiceMeta meta = getServiceMeta(serviceCodeOrName);
		// Acts only on a real state change. Listeners are notified before saving, and a save
		// failure is logged while the meta stays enabled in memory.
		if(meta!=null && !meta.isEnabled()) {
			meta.setEnabled(true);
			getManager().fireEnableServiceListeners(meta);
			try {
				meta.save();
			} catch (Exception e) {
				ARE.getLog(ServiceManager.class).error(e);
			}
		}
	}
	
	public static void removeService(String serviceCodeOrName) {
		getManager().removeServiceMeta(serviceCodeOrName);
	}
	
	public static void addService(ServiceMeta meta) {
		getManager().addServiceMeta(meta);
	}
	
	public static void disableService(String serviceCodeOrName) {
		ServiceMeta meta = getServiceMeta(serviceCodeOrName);
		if(meta!=null && meta.isEnabled()) {
			meta.setEnabled(false);
			getManager().fireDisableServiceListeners(meta);
			try {
				meta.save();
			} catch (Exception e) {
				ARE.getLog(ServiceManager.class).error("",e);
			}
		}
	}
	
	public static ServiceMeta getServiceMeta(String serviceCodeOrName) {
		return getManager().getMeta(serviceCodeOrName);
	}
	
	public static ServiceMeta[] getServiceMetas() {
		return getManager().getMetas();
	}
	
	public void addManagerListener(ServiceManagerListener l) {
		listener.add(l);
	}
	public void removeManagerListener(ServiceManagerListener l) {
		listener.remove(l);
	}
	
	private void fireReloadListeners() {
		for(ServiceManagerListener l:listener) {
			l.onReloadServices();
		}
	}
	private void fireEnableServiceListeners(ServiceMeta meta) {
		for(ServiceManagerListener l:listener) {
			l.onEnableService(meta);
		}
	}
	private void fireDisableServiceListeners(ServiceMeta meta) {
		for(ServiceManagerListener l:listener) {
			l.onDisableService(meta);
		}
	}
	
	/**
	 * Package-private: only classes in com.velvora.osf can fire attribute-change notifications.
	 */
	void fireServiceChangeListeners(ServiceMeta meta,String attribute) {
		for(ServiceManagerListener l:listener) {
			l.serviceMetaChanged(meta,attribute);
		}
	}
	
	public static void addListener(ServiceManagerListener listener) {
		getManager().addManagerListener(listener);
	}
	public static void removeListener(ServiceManagerListener listener) {
		getManager().removeManagerListener(listener);
	}
	/**
	 * 获得osf配置
	 * @return
	 */
	public abstract OSFConfig getConfig();
	/**
	 * 获得osf配置
	 * @return
	 */
	public static OSFConfig getOSFConfig() {
		return getManager().getConfig();
	}
}
