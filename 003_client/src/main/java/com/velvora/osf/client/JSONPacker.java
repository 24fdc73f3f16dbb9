/*
 * Converts service messages to and from JSON with ServiceMessageTools. Decoding uses the date
 * format read from the client once, at construction, and any encode or decode failure is rethrown
 * as an IOException that keeps the cause.
 */
package com.velvora.osf.client;

import com.velvora.are.AREException;
import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.bm.ServiceMessageTools;

import java.io.IOException;

/**
 * 
 * OSF消息和JSON格式之间打包和解包的工具类
 *
 */
public class JSONPacker implements StringPayloadPacker {
	
	private String dateFormat;

	public JSONPacker(OSFClient client) {
		this.dateFormat = client.getDateFormat();
	}

	@Override
	public String pack(ServiceMessage<?> message) throws IOException {
		try {
			return ServiceMessageTools.encodeJson(message);
		} catch (Exception e) {
			throw new IOException("OSF客户端打包错误", e);
		}
	}

	@Override
	public ServiceMessage<?> unpack(String json) throws IOException {
		try {
			return ServiceMessageTools.decodeJson(json, dateFormat);
		} catch (AREException e) {
			throw new IOException("OSF客户端解包错误", e);
		}
	}

}
