package com.velvora.osf.common;

import com.velvora.are.lang.StringX;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.server.StringPayloadServerListener;

import java.util.Arrays;
import java.util.List;

public class OrgIdFilter implements StringPayloadServerListener{

	public OrgIdFilter() throws OSFException {
	}

	@Override
	public void beforeExecuteService(OsfServiceMessage<?> originalRequest, OsfServiceMessage<?> handledRequest,
			OSFContext context) throws OSFException {
		String neededOrgIds = handledRequest.serviceMeta().getAttribute("orgId");
		String realOrgId = handledRequest.getSysHead().getOrgId();
		
		if(!StringX.isEmpty(neededOrgIds)){
			if(StringX.isEmpty(realOrgId)){
				throw new OSFException(OSFException.S0061_RIGHT_FIELD_IS_NULL, "orgId");
			}
			List<String> orgList = Arrays.asList(neededOrgIds.split("\\,"));
			if(!orgList.contains(realOrgId)){
				throw new OSFException(OSFException.S0062_RIGHT_FIELD_NOT_MATCH, "orgId",realOrgId);
			}
		}
	}

}
