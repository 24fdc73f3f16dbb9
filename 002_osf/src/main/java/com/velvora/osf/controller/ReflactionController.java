/*
 * Runs a service call by reflection. The service's method string is split at its last dot into a
 * class name and a method name. That name is resolved to a method that takes two message
 * arguments, with an optional JBOTransaction either first or last. Version 1 services match on
 * ServiceMessage parameter types and version 2 services on ServiceMessage2. executeService builds
 * the response message and passes it to doExecuteService, which creates a fresh service instance,
 * invokes the method, copies any ExecuteResult into the response head and commits or rolls back
 * the transaction it opened. The lookup helpers swallow every failure inside their try and return
 * null instead.
 */
package com.velvora.osf.controller;

import com.velvora.are.ARE;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.osf.ExecuteResult;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.ServiceController;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.message.BaseServiceMessage;
import com.velvora.osf.message.ServiceMessage;
import com.velvora.osf.message.ServiceMessage2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 本实现是所有服务缺省的被调度实现。
 * <p>
 * 本控制器只使用反射方式来执行服务方法，被调用服务方法必须符合以下要求：
 * <pre>
 * 1. 方法定义必须是public修饰。
 * 2. 方法参数必须满足ServiceMessage接口形参。
 * 3. 方法返回值只要求ExecuteResult类型的返回值
 * </pre>
 * @see BaseServiceMessage
 * @see ServiceMessage
 * @see ServiceMessage2
 * @see ExecuteResult
 */
public class ReflactionController implements ServiceController{
	/**
	 * Version 1 lookups use getServiceMethod() while version 2 lookups use getMethod(). Any
	 * throwable raised during either check is reported as "cannot execute".
	 */
	public boolean canExecute(ServiceMeta service) {
		try{
			return isVersion1Method(service.getServiceMethod()) 
				|| isVersion2Method(service.getMethod());
		}catch(Throwable e){
			return false;
		}
	}
	
	/**
	 * Logs a rollback failure instead of rethrowing it, so the exception the caller is already
	 * handling still propagates. A null transaction is ignored.
	 */
	private void tryRollback(JBOTransaction tx){
		try{
			if(tx != null)
				tx.rollback();
		}catch(JBOException e){
			ARE.getLog(getClass()).error(e);
		}
	}
	
	public OsfServiceMessage<?> executeService(OsfServiceMessage<?> request) throws Throwable{
		ServiceMeta meta = request.serviceMeta();
		
		OsfServiceMessage<?> response = BaseServiceMessage.createResponseMessage(request);
		
		return doExecuteService(request, meta.getServiceMethod(), response);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public OsfServiceMessage<?> doExecuteService(OsfServiceMessage<?> request, String methodName, OsfServiceMessage<?> response) throws Throwable{
		ServiceMeta meta = request.serviceMeta();
		JBOTransaction tx = null;
		boolean isFirstArgTx = false;

		//查找带有JBOTransaction参数的服务方法
		Method method = meta.isVersion2()?getV2MethodByTrans1(methodName):getReflactionMethodByTrans1(methodName);
		isFirstArgTx = ( method != null );
		
		if(method == null){
			method = meta.isVersion2()?getV2MethodByTrans3(methodName):getReflactionMethodByTrans3(methodName);
		}
		
		// A transaction is created only when one of the two transactional signatures matched.
		// Plain methods run without one.
		if(method != null){
			tx = JBOFactory.createJBOTransaction();
		}else{
			method = meta.isVersion2()?getV2Method(methodName):getReflactionMethod(methodName);
		}
		
		try{
			Class<?> cls = method.getDeclaringClass();
			// A new service object is made for each call through its no-argument constructor.
			// Constructor or access failures are mapped to S0070 below.
			Object serviceObject = cls.newInstance();
			Object ret = null;
			if(tx != null) {
				if(isFirstArgTx) {
					ret = method.invoke(serviceObject,tx, request, response);
				}else {
					ret = method.invoke(serviceObject,request, response,tx);
				}
			} else {
				ret = method.invoke(serviceObject, request, response);
			}
			
			/*
			 * 设置响应消息码
			 */
			ExecuteResult result = null;
			// The response code and message are set only when the declared return type is exactly
			// ExecuteResult and the returned value is non-null. Any other method leaves whatever
			// it wrote into the response head.
			if(method.getReturnType().equals(ExecuteResult.class) && ret != null){
				result = (ExecuteResult)ret;
				response.getSysHead().setResponseCode(result.getCode());
				response.getSysHead().setResponseMessage(result.getMessage());
			}
			
			if(tx != null){
				/* 
				 * 执行事务提交 
				 */
				boolean isOK = false; 
				// For example, a void method that leaves the response code empty commits. One that
				// sets any code other than ExecuteResult.OK_CODE rolls back.
				if(result != null){
					isOK = result.isOk();//如果是行为方法返回结果，那么获取结果提交或取消事务
				}else{
					//如果不是行为方法结果，那么从响应消息中读取响应码，为空或为成功码时提交事务
					String respCode = response.getSysHead().getResponseCode();
					isOK = StringX.isEmpty(respCode) || ExecuteResult.OK_CODE.equals(respCode);
				}
				
				if(isOK)
					tx.commit();
				else 
					tx.rollback();
			}
			
			return response;
		}catch(InstantiationException e){
			tryRollback(tx);
			throw new OSFException(OSFException.S0070_SERVICE_CONTROLLER, method);
		}catch (IllegalAccessException e) {
			tryRollback(tx);
			throw new OSFException(OSFException.S0070_SERVICE_CONTROLLER, method);
		} catch (IllegalArgumentException e) {
			tryRollback(tx);
			throw new OSFException(OSFException.S0070_SERVICE_CONTROLLER, method);
		} catch (InvocationTargetException ite) {
			tryRollback(tx);
			throw ite.getTargetException();
		}catch(Throwable t){
			tryRollback(tx);
			throw t;
		}
	}

	/**
	 * Splits the string at its last dot, so "a.b.Svc.query" gives class "a.b.Svc" and method
	 * "query". Declared methods are tried first, then public inherited ones through getMethod. A
	 * string with no dot makes substring(0, -1) throw before the try, so that exception reaches
	 * the caller.
	 */
	private static Method getReflactionMethodByTrans1(String serviceMethod){
		Class<JBOTransaction> txClass = JBOTransaction.class;
		int lastpoint = serviceMethod.lastIndexOf(".");
		String className = serviceMethod.substring(0,lastpoint);
		String methodName = serviceMethod.substring(lastpoint+1);
		Method method = null;
		try {
			Class<?> cls = Class.forName(className);
			try {
				method = cls.getDeclaredMethod(methodName, txClass,
						ServiceMessage.class, ServiceMessage.class);
			} catch (Exception e1) {
				method = cls.getMethod(methodName, txClass, ServiceMessage.class,
						ServiceMessage.class);
			}
		} catch (Throwable e) {
		}
		return method;
	}
	
	/**
	 * Same lookup as the version 1 transaction-first form, but with ServiceMessage2 parameter
	 * types.
	 */
	private static Method getV2MethodByTrans1(String serviceMethod){
		Class<JBOTransaction> txClass = JBOTransaction.class;
		int lastpoint = serviceMethod.lastIndexOf(".");
		String className = serviceMethod.substring(0,lastpoint);
		String methodName = serviceMethod.substring(lastpoint+1);
		Method method = null;
		try {
			Class<?> cls = Class.forName(className);
			try {
				method = cls.getDeclaredMethod(methodName, txClass,
						ServiceMessage2.class, ServiceMessage2.class);
			} catch (Exception e1) {
				method = cls.getMethod(methodName, txClass, ServiceMessage2.class,
						ServiceMessage2.class);
			}
		} catch (Throwable e) {
		}
		return method;
	}


	/**
	 * Transaction-last variant: two ServiceMessage parameters followed by the JBOTransaction.
	 */
	private static Method getReflactionMethodByTrans3(String serviceMethod){
		Class<JBOTransaction> txClass = JBOTransaction.class;
		int lastpoint = serviceMethod.lastIndexOf(".");
		String className = serviceMethod.substring(0,lastpoint);
		String methodName = serviceMethod.substring(lastpoint+1);
		Method method = null;
		try {
			Class<?> cls = Class.forName(className);
			try {
				method = cls.getDeclaredMethod(methodName, ServiceMessage.class,
						ServiceMessage.class, txClass);
			} catch (Exception e1) {
				method = cls.getMethod(methodName, ServiceMessage.class,
						ServiceMessage.class, txClass);
			}
		} catch (Throwable e) {
		}
		return method;
	}
	
	private static Method getV2MethodByTrans3(String serviceMethod){
		Class<JBOTransaction> txClass = JBOTransaction.class;
		int lastpoint = serviceMethod.lastIndexOf(".");
		String className = serviceMethod.substring(0,lastpoint);
		String methodName = serviceMethod.substring(lastpoint+1);
		Method method = null;
		try {
			Class<?> cls = Class.forName(className);
			try {
				method = cls.getDeclaredMethod(methodName, ServiceMessage2.class,
						ServiceMessage2.class, txClass);
			} catch (Exception e1) {
				method = cls.getMethod(methodName, ServiceMessage2.class,
						ServiceMessage2.class, txClass);
			}
		} catch (Throwable e) {
		}
		return method;
	}
	
	/**
	 * Plain form with no transaction parameter. A failing getDeclaredMethod of any kind falls back
	 * to getMethod.
	 */
	private static Method getReflactionMethod(String serviceMethod){
		int lastpoint = serviceMethod.lastIndexOf(".");
		String className = serviceMethod.substring(0,lastpoint);
		String methodName = serviceMethod.substring(lastpoint+1);
		Method method = null;
		try {
			Class<?> cls = Class.forName(className);
			try {
				method = cls.getDeclaredMethod(methodName,
						ServiceMessage.class, ServiceMessage.class);
			} catch (Throwable e) {
				method = cls.getMethod(methodName, ServiceMessage.class,
						ServiceMessage.class);
			}
		} catch (Throwable e) {
		}
		return method;
	}

	private static Method getV2Method(String serviceMethod){
		int lastpoint = serviceMethod.lastIndexOf(".");
		String className = serviceMethod.substring(0,lastpoint);
		String methodName = serviceMethod.substring(lastpoint+1);
		Method method = null;
		try {
			Class<?> cls = Class.forName(className);
			try {
				method = cls.getDeclaredMethod(methodName,
						ServiceMessage2.class, ServiceMessage2.class);
			} catch (Throwable e) {
				method = cls.getMethod(methodName, ServiceMessage2.class,
						ServiceMessage2.class);
			}
		} catch (Throwable e) {
		}
		return method;
	}
	
	/**
	 * True for a non-empty string that names a method with any of the three ServiceMessage
	 * signatures. Each call repeats the class loading and all the reflection lookups.
	 */
	public static boolean isVersion1Method(String serviceMethod){
		return !StringX.isEmpty(serviceMethod)
				&&
		       ( 
				   getReflactionMethodByTrans1(serviceMethod) != null 
		   		|| getReflactionMethodByTrans3(serviceMethod) != null 
		   		|| getReflactionMethod(serviceMethod) != null 
		   );
	}
	
	/**
	 * ServiceMessage2 counterpart of isVersion1Method, using the same three signatures in the same
	 * order.
	 */
	public static boolean isVersion2Method(String serviceMethod){
		return !StringX.isEmpty(serviceMethod)
				&&
		       ( 
				   getV2MethodByTrans1(serviceMethod) != null 
		   		|| getV2MethodByTrans3(serviceMethod) != null 
		   		|| getV2Method(serviceMethod) != null 
		   );
	}
}
