package com.velvora.osf.client;

import com.velvora.osf.ExecuteResult;
import com.velvora.osf.message.ServiceMessage2;

/**
 * Service of osf/osf_wiretest.xml: answers the request body fields it received.
 */
public class WireTestService {
	public ExecuteResult echo(ServiceMessage2 req, ServiceMessage2 res) {
		res.getBody().setValue(req.getBody());
		return ExecuteResult.createOkResult();
	}
}
