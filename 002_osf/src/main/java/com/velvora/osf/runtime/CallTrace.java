/*
 * Records the timing and outcome of one service call: one timestamp slot per processing stage,
 * plus the response code and message. The server monitor fills the slots as events arrive, and
 * cost, running state and success are all read from which slots are set.
 */
package com.velvora.osf.runtime;

import com.velvora.are.ARE;
import com.velvora.osf.ServiceManager;

/**
 * 服务调用过程信息，包括请求编码、响应代码、开始时间等。
 */
public class CallTrace {
	/**
	 * Each constant takes the next value in declaration order, so START is 0 and END is 15,
	 * leaving count at 16; timestamps is declared after the constants, so it gets 16 slots.
	 */
	private static int count = 0;
	public final static int 
		START 			= count++,
		BEFORE_READ 	= count++,
		AFTER_READ 		= count++,
		BEFORE_DECODE 	= count++,
		AFTER_DECODE 	= count++,
		BEFORE_UNPACK 	= count++,
		AFTER_UNPACK 	= count++,
		BEFORE_CALL		= count++,
		AFTER_CALL 		= count++,
		BEFORE_PACK		= count++,
		AFTER_PACK		= count++,
		BEFORE_ENCODE 	= count++,
		AFTER_ENCODE 	= count++,
		BEFORE_WRITE 	= count++,
		AFTER_WRITE		= count++,
		END 			= count++;
	private Long[] timestamps = new Long[count];
	
	private String responseCode;
	private String responseMessage;
	
	/**
	 * 记录调用时间戳
	 * @param type
	 */
	void stamp(int type) {
		// Overwrites any earlier stamp for the same stage; type must be one of the stage constants
		// or the index falls outside the array.
		timestamps[type] = System.currentTimeMillis();
	}
	
	/**
	 * 响应代码
	 */
	public String getResponseCode() {
		return responseCode;
	}
	void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}
	/**
	 * 返回消息
	 */
	public String getResponseMessage() {
		return responseMessage;
	}
	void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
	/**
	 * 调用消耗的毫秒数
	 */
	public int cost() {
		// Needs both ends stamped, otherwise it logs and reports 0; for example, START at 1000 and
		// END at 1250 gives 250 milliseconds.
		if(timestamps[END] == null || timestamps[START] == null) {
			ARE.getLog(this.getClass()).error("timestamps[END] or timestamps[START] not stamped");
			return 0;
		}
		return (int) (timestamps[END] - timestamps[START]);
	}
	public boolean isRunning() {
		return timestamps[START] != null && timestamps[END] == null;
	}
	public boolean isOk() {
		// Success needs the response to have been written and the code to equal the configured ok
		// code.
		return timestamps[AFTER_WRITE] != null && ServiceManager.getOSFConfig().getOkCode().equals(responseCode);
	}
}
