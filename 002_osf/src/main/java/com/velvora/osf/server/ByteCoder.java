package com.velvora.osf.server;

import com.velvora.osf.OSFContext;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * decode turns the request stream into bytes; encode writes response bytes to the stream. Both
 * receive the request's context.
 */
public interface ByteCoder {
	/**
	 * 将输入字节进行解码处理，返回解码后的字节数组。
	 * @param is
	 * @param context 处理过程上下文对象
	 * @return 解码后的字节数组
	 * @throws Exception
	 */
	byte[] decode(InputStream is, OSFContext context) throws Exception;
	
	/**
	 * 将输出字节数组编码后写入到OutputStream中。
	 * @param bytes
	 * @param os
	 * @param context
	 * @throws Exception
	 */
	void encode(byte[] bytes, OutputStream os, OSFContext context) throws Exception;
}
