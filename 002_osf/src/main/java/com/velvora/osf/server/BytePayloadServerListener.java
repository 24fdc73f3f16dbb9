/*
 * Watches the stages of a call without changing them. Each payload stage receives both the
 * original and the handled value, so a listener can compare them, and start and end bracket the
 * call. Every method defaults to doing nothing, so implementations override only what they watch.
 */
package com.velvora.osf.server;

import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;

public interface BytePayloadServerListener {
	default void start(OSFContext context) throws OSFException{}
	
	default void onReceiveBytes(byte[] originalBytes, byte[] handledBytes, OSFContext context) throws OSFException {}
	
	default void beforeExecuteService(OsfServiceMessage<?> originalRequest, OsfServiceMessage<?> handledRequest, OSFContext context) throws OSFException {}
	
	/**
	 * Unlike the other callbacks, this one declares no checked exception.
	 */
	default void afterExecuteService(OsfServiceMessage<?> originalResponse, OsfServiceMessage<?> handledResponse, OSFContext context) {}
	
	default void beforeSendBytes(byte[] originalBytes, byte[] handledBytes, OSFContext context) throws OSFException {}
	
	default void end(OSFContext context) throws OSFException{}
	
	/**
	 * Empty overrides of every method, usable as a base class or as a listener that does nothing.
	 */
	public static class Adapter implements BytePayloadServerListener{

		@Override
		public void start(OSFContext context) throws OSFException {}

		@Override
		public void onReceiveBytes(byte[] originalBytes, byte[] handledBytes, OSFContext context) throws OSFException {}

		@Override
		public void beforeExecuteService(OsfServiceMessage<?> originalRequest, OsfServiceMessage<?> handledRequest,
				OSFContext context) throws OSFException {}

		@Override
		public void afterExecuteService(OsfServiceMessage<?> originalResponse, OsfServiceMessage<?> handledResponse,
				OSFContext context) {}

		@Override
		public void beforeSendBytes(byte[] originalBytes, byte[] handledBytes, OSFContext context) throws OSFException {}

		@Override
		public void end(OSFContext context) throws OSFException {}
		
	}
}
