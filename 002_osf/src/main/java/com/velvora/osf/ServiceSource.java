package com.velvora.osf;

/**
 * 服务来源定义
 */
public interface ServiceSource {
	
	/**
	 * 获取此来源的所有服务元数据
	 * @param serviceManager
	 * @return
	 * @throws Exception
	 */
	public ServiceMeta[] getServiceMetas(ServiceManager serviceManager) throws Exception;
	
	/**
	 * sync attributeValues into sourceService
	 * @param serviceMeta
	 * @throws Exception
	 */
	public void save(ServiceMeta serviceMeta) throws Exception;
}
