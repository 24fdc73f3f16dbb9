/*
 * Fills in a service's url attribute from its name when none is set, and leaves a configured url
 * unchanged.
 */
package com.velvora.osf.common;

import com.velvora.are.lang.StringX;
import com.velvora.osf.OSFException;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.server.ServiceHandler;

import java.util.Locale;

/**
 * servicemeta中，设置url参数
 *
 */
public class URLHandler implements ServiceHandler{

	@Override
	public void handle(ServiceMeta meta) throws OSFException {
		String url = meta.getAttribute("url");
		if(StringX.isEmpty(url)){
			url = getUrlPath(meta.getName());
			meta.setAttribute("url", url);
		}
	}
	
	private String getUrlPath(String serviceName){
		String myUrl=serviceName;
		// Searching for the second dot starts at index 5, so app.loan.contract.query gives
		// contract.query and hence /contract/query.osrv. With no second dot, indexOf returns -1
		// and the whole name is kept, so app.member becomes /app/member.osrv.
		if(serviceName.startsWith("app.")){
			int dotFirst = 4;
			int dotSecond = serviceName.indexOf(".", dotFirst+1);
			myUrl = serviceName.substring(dotSecond+1);
		}
		//去掉app.及其后一段，将服务名中的点变成/，起始加/,并小写  app.b.member.save 变成： /member/save.osrv
		return "/"+myUrl.replace(".", "/").toLowerCase(Locale.ENGLISH)+".osrv";
	}
	
}
