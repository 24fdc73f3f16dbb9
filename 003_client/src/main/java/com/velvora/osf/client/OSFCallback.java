package com.velvora.osf.client;

import com.velvora.are.bm.ServiceMessage;

/**
 * 
 * OSF应用程序回调处理
 *
 */
public interface OSFCallback {

	/**
	 * 当服务返回时，执行此方法进行结果处理
	 * @param response ServiceMessage服务调用的返回的OSF标准消息对象
	 * @param context OSFClientContext OSF客户端调用环境上下文对象
	 */
	void callback(ServiceMessage<?> response, OSFClientContext context);
}
