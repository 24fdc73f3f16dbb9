/*
 * Lets a request reach its service only when the service's clientSystemId attribute is empty or
 * lists the request's client system id.
 */
package com.velvora.osf.common;

import com.velvora.are.lang.StringX;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.server.StringPayloadServerListener;

import java.util.Arrays;
import java.util.List;

public class ClientSystemIdFilter implements StringPayloadServerListener{

	public ClientSystemIdFilter() throws OSFException {
	}

	@Override
	public void beforeExecuteService(OsfServiceMessage<?> originalRequest, OsfServiceMessage<?> handledRequest,
			OSFContext context) throws OSFException {
		String neededChannels = handledRequest.serviceMeta().getAttribute("clientSystemId");
		String realChannel = handledRequest.getSysHead().getClientSystemId();
		
		if(!StringX.isEmpty(neededChannels)){
			// When a list is configured, a missing id fails with S0061 before any matching is
			// tried.
			if(StringX.isEmpty(realChannel)){
				throw new OSFException(OSFException.S0061_RIGHT_FIELD_IS_NULL, "clientSystemId");
			}
			// Entries are split on commas and compared exactly, without trimming, so a list of "A,
			// B" accepts "A" but not "B".
			List<String> channelList = Arrays.asList(neededChannels.split("\\,"));
			if(!channelList.contains(realChannel)){
				throw new OSFException(OSFException.S0062_RIGHT_FIELD_NOT_MATCH, "clientSystemId",realChannel);
			}
		}
	}

}
