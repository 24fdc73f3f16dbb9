package com.velvora.osf.client;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * OSFClient 消息的字节解码器，客户端与服务端之间消息传递使用的字节编码。
 * 
 * @see OSFClient
 */
public interface ClientByteDecoder {
	/**
	 * 从输入流中解码为字节数组
	 * @param in 输入流
	 * @param context osf全局上下文
	 * @return 字节数组
	 * @throws Exception 解码异常
	 */
	public byte[] decode(InputStream in,OSFClientContext context) throws Exception;
	/**
	 * 把字节数组写入输出流
	 * @param payload 字节数组
	 * @param out 输出流
	 * @param context osf全局上下文
	 * @throws Exception 编码异常
	 */
	public void encode(byte[] payload,OutputStream out,OSFClientContext context) throws Exception;

}
