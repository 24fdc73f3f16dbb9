package com.velvora.osf.server;

import com.velvora.osf.OSFException;
import com.velvora.osf.ServiceMeta;

/**
 * 服务过滤器，本地服务引擎执行前由该过滤器决定是否拒绝本次执行调用
 */
public interface ServiceFilter {
	/**
	 * 是否接受对服务的调用
	 * @param meta
	 * @return true=接受，false=拒绝
	 * @throws OSFException
	 */
	boolean accept(ServiceMeta meta) throws OSFException;
}
