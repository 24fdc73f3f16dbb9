/*
 * Handles calls on proxies built by ServiceInvoker. Object methods are answered by the handler
 * itself. Every other call converts its first argument to a ServiceMessage, takes the service name
 * from the method's OSFService annotation, sends the message through the bound or default client,
 * and converts the reply to the method's return type.
 */
package com.velvora.osf.client;

import com.velvora.are.ARE;
import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.OperationContext;
import com.velvora.osf.tool.Tools;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * ServiceInvoker的调用代理类 <br/>
 * <br/>
 * 接口方法的第一个参数为请求JavaBean，可选的第二个参数为OperationContext。<br/>
 * 请求被转换为ServiceMessage，服务名取自方法上{@link OSFService}注解的name，
 * 通过OSFClient发送后，将返回的ServiceMessage转换为方法的返回类型。
 */
public class OSFMethodProxy implements InvocationHandler {
	/**
	 * Set by ServiceInvoker when a client name is given; null means the manager's default client
	 * is looked up on each call.
	 */
	OSFClient osfClient = null;
	
	@Override 
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		if(Object.class.equals( method.getDeclaringClass() ) ){
			try{
				// Runs equals, hashCode or toString on the handler instead of the proxy; any
				// failure is printed and null returned.
				return method.invoke(this, args);
			}catch(Throwable t){
				t.printStackTrace();
				
				return null;
			}
		}
		
		return run(method, args);
	}
	
	public  Object run(Method method, Object[] args) throws Exception {
		OperationContext context = null;
		// A second argument, if present, must be an OperationContext; more than two arguments are
		// rejected before any conversion.
		if(args.length > 2){
			throw new Exception("the arg of method "+method+" is wrong");
		}
		
		if(args.length == 2){
			context = (OperationContext)args[1];
		}
		
		OSFService osfService = method.getAnnotation(OSFService.class);
		 
		Object request = args[0];
		long start = System.currentTimeMillis();
		ServiceMessage<?> smIn  = Tools.javaBean2Message(request); 
		
		long end = System.currentTimeMillis();
		// Elapsed milliseconds are logged as seconds, e.g. 250 ms prints 0.25.
		ARE.getLog(getClass()).debug(
			"JavaBean "+request.getClass()+" 转换为ServiceMessage耗时：" +
				( end-start )/1000.0
		 );
		
		smIn.getSysHead().setServiceName(osfService.name());
		
		OSFClient client = this.osfClient;
		if(client == null)
			client  = OSFClientManager.getManager().getDefaultClient();
		ARE.getLog(getClass()).info(
				"使用客户端："+client.getClientName()+"发送报文"
		);
		
		ServiceMessage<?> smOut = client.callService(smIn, context);
		 
		return Tools.message2JavaBean(smOut, method.getReturnType());
	}
}
