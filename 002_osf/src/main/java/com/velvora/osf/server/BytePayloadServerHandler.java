/*
 * Provides hooks that can replace the payload at four points: the received bytes, the unpacked
 * request, the response after execution, and the bytes about to be sent. Each hook returns the
 * value to use in place of its input. Every default returns the input unchanged, so an
 * implementation overrides only the stages it needs.
 */
package com.velvora.osf.server;

import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;

/**
 * 服务中字节流的处理器，可以自定义字节流的编码/解码，加密/解密等。
 */
public interface BytePayloadServerHandler {
	/**
	 * 接收到字节流后调用，处理解析前的字节流，可以根据业务具体情况进行加解密处理。
	 * @param originalBytes 原始的输入的字节流
	 * @param context 处理过程中的上下文对象
	 * @return byte[] 处理后的字节流。
	 * @throws OSFException 处理失败时抛
	 */
	default byte[] doOnReceiveBytes(byte[] originalBytes, OSFContext context) throws OSFException {
		return originalBytes;
	}
	
	default OsfServiceMessage<?> doBeforeExecuteService(OsfServiceMessage<?> originalRequest, OSFContext context) throws OSFException {
		return originalRequest;
	}
	
	/**
	 * Declares no checked exception, so an implementation cannot throw OSFException from this
	 * stage, unlike the other three.
	 */
	default OsfServiceMessage<?> doAfterExecuteService(OsfServiceMessage<?> originalResponse, OSFContext context) {
		return originalResponse;
	}
	
	/**
	 * 发送出去前，处理发送字节流。
	 * @param originalBytes 原始发放的字节流
	 * @param context 处理过程中的上下文对象
	 * @return 处理后的字节流
	 * @throws OSFException 处理失败时抛
	 */
	default byte[] doBeforeSendBytes(byte[] originalBytes, OSFContext context) throws OSFException {
		return originalBytes;
	}
	
	/**
	 * A concrete class with the same pass-through behavior, for code that needs a class to extend
	 * or instantiate rather than an interface.
	 */
	public static class Adapter implements BytePayloadServerHandler {

		@Override
		public byte[] doOnReceiveBytes(byte[] originalBytes, OSFContext context) throws OSFException {
			return originalBytes;
		}

		@Override
		public OsfServiceMessage<?> doBeforeExecuteService(OsfServiceMessage<?> originalRequest, OSFContext context)
				throws OSFException {
			return originalRequest;
		}

		@Override
		public OsfServiceMessage<?> doAfterExecuteService(OsfServiceMessage<?> originalResponse, OSFContext context) {
			return originalResponse;
		}

		@Override
		public byte[] doBeforeSendBytes(byte[] originalBytes, OSFContext context) throws OSFException {
			return originalBytes;
		}
		
	}
}
