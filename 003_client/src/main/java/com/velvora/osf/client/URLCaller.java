package com.velvora.osf.client;

import com.velvora.are.bm.ServiceMessage;

/**
 * 提供连接URL的OSF客户端接口，可按指定URL调用服务.
 */
public interface URLCaller extends OSFClient{
	
	/**
	 * 按指定URL调用服务
	 * @param url 指定URL
	 * @param request 通讯服务消息
	 * @return 返回服务消息
	 */
	ServiceMessage<?> callService(String url,ServiceMessage<?> request);

}
