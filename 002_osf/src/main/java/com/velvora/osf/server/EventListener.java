package com.velvora.osf.server;

import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;

/**
 * 事件监听器，在Server进行功能处理的时候会通知。
 * @see com.velvora.osf.runtime.CallTrace
 */
public interface EventListener {

	/**
	 * 
	 * @param ctx
	 * @param eventType 事件类型，详见CallTrace.START等
	 * @param data
	 * @throws OSFException
	 */
	void onEvent(OSFContext ctx, int eventType, Object data) throws OSFException;
	
}
