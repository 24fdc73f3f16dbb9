/*
 * Reloads cached reference data on request. reloadAll refreshes every cache loader and then the
 * OSF service configuration, while reload refreshes the one cache named by the request's key.
 * Failures of the loaders are logged and reported as code "999" rather than thrown.
 */
package com.velvora.app.als.system;

import com.velvora.are.ARE;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.dict.als.cache.CacheLoaderFactory;
import com.velvora.osf.ExecuteResult;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.common.BizException;
import com.velvora.osf.message.ServiceMessage2;

public class CacheService {
	
	public ExecuteResult reloadAll(ServiceMessage2 smIn, ServiceMessage2 smOut,
			JBOTransaction tx) throws Exception {
		ExecuteResult er = null;
		try{
			// Caches are reloaded before the service metadata; if this call throws, the metadata
			// reload is skipped.
			CacheLoaderFactory.reloadAll(); //重新装载缓存参数
			ServiceManager.reloadServiceMetas(); //重新装载OSF 服务配置
			er = ExecuteResult.createResult(ExecuteResult.OK_CODE, "重载参数缓存成功！");
		}catch(Exception e){
			ARE.getLog(getClass()).error("重载所有缓存失败："+e);
			er = ExecuteResult.createResult("999", "重载参数缓存失败！");
		}
		return er;
	}
	
	public ExecuteResult reload(ServiceMessage2 smIn, ServiceMessage2 smOut,
			JBOTransaction tx) throws Exception {
		ExecuteResult er = null;
		String key=smIn.getBody().getString("key");
		// A key that StringX.isEmpty rejects raises BizException 9999; a key that passes but trims
		// to nothing skips the reload and returns null.
		if(StringX.isEmpty(key)){
			throw new BizException(9999);
		}else if(key.trim().length()>0){
			try{
				CacheLoaderFactory.reload(key);
				er = ExecuteResult.createResult(ExecuteResult.OK_CODE, "同步数据库缓存["+key+"]成功！");
			}catch(Exception e){
				ARE.getLog(getClass()).error("同步数据库缓存["+key+"]失败："+e);
				er = ExecuteResult.createResult("999", "同步数据库缓存["+key+"]失败！");
			}
		}
		return er;
	}
	
}
