/*
 * Runs a service on the calling thread by choosing a ServiceController for its ServiceMeta, and
 * fills a default success code into responses that lack one. Controllers are looked up first in a
 * cache keyed by service code, then among custom controllers in the order they were added, then
 * among the built-ins, where ReflactionController is the only one. The first controller whose
 * canExecute accepts the meta wins and is cached. checkServiceMethod uses the same lookup to
 * report services that no controller can run.
 */
package com.velvora.osf;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.osf.controller.ReflactionController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceEngine {

	private ServiceController[] buildinControllers = null;
	private List<ServiceController> customControllers = null;
	private Map<String, ServiceController> controllerRef = null;
	
	public ServiceEngine(){
		buildinControllers = new ServiceController[]{
				new ReflactionController()
		};
		customControllers = new CopyOnWriteArrayList<ServiceController>();
		controllerRef = new HashMap<String, ServiceController>();
	}

	/**
	 * invoke service on current thread
	 * 
	 * @param meta
	 * @param request
	 * @param ctx
	 * @return
	 * @throws Throwable
	 */
	public OsfServiceMessage<?> executeService(ServiceMeta meta,
			OsfServiceMessage<?> request, final OSFContext ctx) throws Throwable {
		OsfServiceMessage<?> response = null;
		long start = System.currentTimeMillis();
		try {
			// A disabled service fails with S0071 and its identifier before any controller is
			// looked up.
			if(!meta.isEnabled()){
				throw new OSFException(OSFException.S0071_SERVICE_DISABLED,
						meta.getIdentifier());
			}
			
			//获取处理器
			ServiceController controller = getServiceController(meta);
			
			if (controller == null) {
				throw new OSFException(OSFException.S0070_SERVICE_CONTROLLER,"No controller match this service");
			}
			
			response =controller.executeService(request);
			// Only an empty response code is replaced; a code the controller set, including an
			// error code, is kept.
			if(StringX.isEmpty(response.getSysHead().getResponseCode())){
				ExecuteResult execRet = ExecuteResult.createOkResult();
				response.getSysHead().setResponseCode(execRet.getCode());	
				response.getSysHead().setResponseMessage(execRet.getMessage());
			}
				
		} catch (Throwable e) {
			throw e;
		}
		
		long end = System.currentTimeMillis();
		// Elapsed time is logged in seconds, so 1500 ms prints as 1.5, and only when execution
		// returns normally.
		ARE.getLog(getClass()).debug(meta.getIdentifier() + "服务执行耗时：" + (end - start)/1000.0);
		return response;
	}
	

	/**
	 * 类似插件机制，先从缓存中获得处理器，再依次遍历自定义的插件和内置处理器
	 * 
	 * @param service
	 * @return
	 */
	public ServiceController getServiceController(
			ServiceMeta service) {
		ServiceController controller = null;
		
		synchronized (controllerRef) {
			controller = controllerRef.get(service.getCode());
		}
		if (controller != null) {
			return controller;
		}
		
		for (ServiceController ctl : customControllers) {
			if (ctl.canExecute(service)) {
				controller = ctl;
				break;
			}
		}
		if (controller == null) {
			for (ServiceController ctl : buildinControllers) {
				if (ctl.canExecute(service)) {
					controller = ctl;
					break;
				}
			}
		}
		// Only a found controller is cached, so a code with no match is searched again on every
		// call. Adding or removing custom controllers leaves the cache unchanged, so codes already
		// resolved keep their controller.
		if (controller != null) {
			synchronized (controllerRef) {
				controllerRef.put(service.getCode(), controller);
			}
		}
		return controller;
	}
	
	/**
	 * 增加服务执行插件
	 * @param controller
	 */
	public synchronized void addServiceController(ServiceController controller) {		
		customControllers.add(controller);
	}
	
	/**
	 * 移去服务执行插件
	 * @param controller
	 */
	public synchronized void removeServiceController(ServiceController controller) {
		customControllers.remove(controller);
	}
	
	
	/**
	 * 检查服务的method
	 * @param metas
	 * @param cap
	 * @return null表明检查没有问题
	 */
	public String checkServiceMethod(ServiceMeta[] metas,String cap){
		if(metas == null){
			return null;
		}
		int i = 0;
		StringBuilder errorSB = new StringBuilder();
		
		for(ServiceMeta meta:metas){
			String serviceMethod = meta.getMethod();
			ServiceController controller = getServiceController(meta);
			//无controller
			if(controller == null){
				meta.appendDefineError("无ServiceController可以执行（ServiceMethod=  "+serviceMethod+"）");
			}
			// Each meta with a define error gets one line, numbered from 1 over the failing metas
			// only; with errors on metas A and C, the lines start 1、A and 2、C.
			if(!meta.getDefineError().isEmpty()){
				errorSB.append(++i + "、" + meta.getCode()+"的"+ meta.getDefineError()+"\n");
			}
			
		}
		if(errorSB.length()>0){
			errorSB.insert(0, "\n==================服务定义发现错误（"+cap+"）====================\n");
			errorSB.append("\n");
			
			return errorSB.toString();
		}
		else{
			return null;
		}
	}
}
