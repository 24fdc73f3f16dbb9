package com.velvora.osf;

/**
 * 服务执行控制器。
 * 
 *
 */
public interface ServiceController {
	/**
	 * 执行service
	 * 
	 * @param request
	 * @return 返回消息
	 * @throws Throwable
	 */
	public OsfServiceMessage<?> executeService(OsfServiceMessage<?> request) throws Throwable;
	/**
	 * 判断是否可以执行该ServiceMeta对应的服务
	 * @param meta
	 * @return 若可以执行则返回true,否则false
	 */
	public boolean canExecute(ServiceMeta meta);

}
