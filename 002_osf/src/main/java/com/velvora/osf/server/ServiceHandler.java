package com.velvora.osf.server;

import com.velvora.osf.OSFException;
import com.velvora.osf.ServiceMeta;

/**
 * 服务执行引擎接口
 */
public interface ServiceHandler {
	/**
	 * 处理请求
	 * @param meta
	 * @throws OSFException
	 */
	void handle(ServiceMeta meta) throws OSFException;
}
