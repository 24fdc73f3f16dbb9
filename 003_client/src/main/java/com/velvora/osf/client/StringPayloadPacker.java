package com.velvora.osf.client;

import com.velvora.are.bm.ServiceMessage;

import java.io.IOException;

/**
 * 报文字符打包工具，设计用于将通讯服务消息转为报文报文体字符串
 * @see com.velvora.osf.client.SocketClient
 */
public interface StringPayloadPacker{
	/**
	 * 打包报文
	 * @param request 需要打包成报文字符的服务消息
	 * @return 服务消息被打包后的报文字符
	 * @throws IOException 打包过程中发生错误时将抛出异常
	 */
	String pack(ServiceMessage<?> request) throws IOException;
	
	/**
	 * 解包报文
	 * @param responseString 从通讯侦解析出来的报文字符
	 * @return 解出的服务消息
	 * @throws IOException 解包过程中发生错误时将抛出异常
	 */
	ServiceMessage<?> unpack(String responseString) throws IOException;
}
