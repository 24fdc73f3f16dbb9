package com.velvora.osf.common;

import java.util.concurrent.Semaphore;

import com.velvora.osf.ExecuteResult;
import com.velvora.osf.message.ServiceMessage2;

/**
 * Services of osf/osf_guardtest.xml: echo answers OK at once; hold answers OK once the test lets
 * it go, so a call can be kept running.
 */
public class GuardTestService {
	static final Semaphore entered = new Semaphore(0), release = new Semaphore(0);

	public ExecuteResult echo(ServiceMessage2 req, ServiceMessage2 res) {
		return ExecuteResult.createOkResult();
	}

	public ExecuteResult hold(ServiceMessage2 req, ServiceMessage2 res) throws InterruptedException {
		entered.release();
		release.acquire();
		return ExecuteResult.createOkResult();
	}
}
