package com.velvora.osf.client;

import com.velvora.are.lang.StringX;

import java.lang.reflect.Proxy;

/**
 * 服务调用器，<br/> 把相应的业务对象定义为一个JAVA INTERFACE，
 * 交给ServiceInvoker生成代理实例即可<br/> <br/>
 * 要配合 {@link OSFService}来用。
 */
public class ServiceInvoker {
	
	/**
	 * 得到serviceInterface的一个服务实例
	 * @param <T>
	 * @param serviceInterface
	 * @return 服务实例
	 */
	public static <T> T getServiceInstacne(Class<T> serviceInterface) {
		return getServiceInstacne(serviceInterface, null);
	}
	
	/**
	 * 得到serviceInterface 在某个OSFClient上的服务实例
	 * @param <T>
	 * @param serviceInterface 接口类
	 * @param osfClientName 客户端名称
	 * @return 服务实例
	 */
	public static <T> T getServiceInstacne(Class<T> serviceInterface,String osfClientName) {
		OSFMethodProxy invocationHandler = new OSFMethodProxy();
		if(!StringX.isEmpty(osfClientName)){
			// A named client is resolved once, here. An unknown name fails now, not at the first
			// call.
			invocationHandler.osfClient = OSFClientManager.getManager().getClient(osfClientName);
			
			if(invocationHandler.osfClient == null){
				throw new RuntimeException("没有名为"+osfClientName+"的OSF客户端");
			}
		}
		// The proxy uses the interface's own class loader. serviceInterface must be an
		// interface for Proxy to accept it.
		return (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(),
				new Class[] { serviceInterface }, invocationHandler);
	}
}
