package com.velvora.osf;

/**
 * Description: 服务定义延迟加载<br>
 *
 */
public interface ServiceMetaBodyLoader {
	/**
	 * @param serviceMeta
	 */
	public void load(ServiceMeta serviceMeta);
}
