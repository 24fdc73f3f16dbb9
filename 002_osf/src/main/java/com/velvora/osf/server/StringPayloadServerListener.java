package com.velvora.osf.server;

import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;

/**
 * 服务端监听器接口
 */
public interface StringPayloadServerListener extends BytePayloadServerListener {
	/**
	 * 服务端接收报文 <br>
	 * 本方法用来实现服务端接收报文监控
	 * @param message 接收到的报文
	 * @param handledMessage 解密和拦截处理后的报文
	 * @param context 上下文环境
	 * @throws OSFException
	 */
	default void onReceive(String message, String handledMessage, OSFContext context) throws OSFException{}

	/**
	 * 服务端发送报文之前的消息
	 * @param message 服务端发送报文
	 * @param handledMessage 加密和后处理后的报文
	 * @param context 上下文环境
	 * @throws OSFException
	 */
	default void beforeSend(String message, String handledMessage, OSFContext context) throws OSFException{}
	
	/**
	 * These empty bodies match the interface defaults. Subclasses override only the String or byte
	 * callbacks they need, and every other notification is silently ignored.
	 */
	public class Adatper extends BytePayloadServerListener.Adapter implements StringPayloadServerListener{
		public void onReceive(String message, String handledMessage, OSFContext context) throws OSFException{}
		public void beforeSend(String message, String handledMessage, OSFContext context) throws OSFException{}
	}
}
