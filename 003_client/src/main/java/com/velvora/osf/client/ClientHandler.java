package com.velvora.osf.client;

import com.velvora.are.bm.ServiceMessage;

/**
 * Client接口处理器，通过实现接口，从而切入客户端交易过程，实现一些额外的功能。
 * 
 *
 */
public interface ClientHandler {
	/**
	 * 客户端调用服务端之前的请求，常用于权限验证，请求数据校验等
	 * 
	 * @param request 客户端请求包
	 * @throws Exception 当出现异常时，将导致此次交易失败
	 */
	public default void doBeforeCall(ServiceMessage<?> request,OSFClientContext context) throws Exception{
		
	}
	/**
	 * 客户端向服务端发送请求前的数据处理方法
	 * 
	 * @param payload 请求数据包
	 * @return 新的请求包
	 * @throws Exception 当出现异常时，将导致此次交易失败
	 */
	public default byte[] doBeforeSend(byte[] payload,OSFClientContext context) throws Exception{
		// The returned array replaces the payload for the next handler, so returning the input
		// unchanged is the no-op.
		return payload;
	}
	/**
	 * 客户端接收到服务端应答时的数据处理方法
	 * 
	 * @param payload 应答包
	 * @return 新的响应包
	 * @throws Exception 当出现异常时，将导致此次交易失败
	 */
	public default byte[] doAfterReceive(byte[] payload,OSFClientContext context) throws Exception{
		// Receives raw response bytes before they are decoded into a string with the message
		// encoding.
		return payload;
	}
	
	/**
	 * 客户端调用服务之后的事件触发方法
	 * 
	 * @param request 客户端请求包
	 * @param response 服务端应答报
	 * @throws Exception 当出现异常时，将导致此次交易失败
	 */
	public default void doAfterReturn(ServiceMessage<?> request,ServiceMessage<?> response,OSFClientContext context) throws Exception{
		
	}
}
