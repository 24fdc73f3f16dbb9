package com.velvora.osf.server;

import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;

/**
 * 服务端拦截器接口 
 */
public interface StringPayloadServerHandler extends BytePayloadServerHandler {

	/**
	 * 服务端接收报文后，对报文进行处理
	 * @param request
	 * @param context
	 * @return
	 * @throws OSFException
	 */
	public String doOnReceiveString(String request,OSFContext context) throws OSFException;

	/**
	 * 服务端返回报文前，对报文进行处理
	 * @param response
	 * @param context
	 * @return
	 * @throws OSFException
	 */
	public String doBeforeSendString(String response,OSFContext context) throws OSFException;
	
	/**
	 * 通过适配器实现，便于实现差异化
	 */
	public static class Adapter extends BytePayloadServerHandler.Adapter implements StringPayloadServerHandler{
		/**
		 * These defaults return their input unchanged, so a subclass overrides only the hooks it
		 * needs. A default hook leaves its step of the handler chain neutral.
		 */
		public String doOnReceiveString(String request,OSFContext context) throws OSFException{
			return request;
		}
		public String doBeforeSendString(String response,OSFContext context) throws OSFException{
			return response;
		}
	}
}
