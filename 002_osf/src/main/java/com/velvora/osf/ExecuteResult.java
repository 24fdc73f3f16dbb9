package com.velvora.osf;

import com.velvora.osf.manager.OSFI18nManager;

/**
 * 服务接口的返回信息
 */
public class ExecuteResult {
	/**
	 * 成功的返回码
	 * The code is read once, when the class loads. A later OSFConfig.setOkCode does not change it,
	 * so isOk keeps comparing against the code that was configured at load time.
	 */
	public static String OK_CODE = ServiceManager.getOSFConfig().getOkCode();
	private static final String OK_MESSAGE_KEY = "EXECUTE_OK_MESSAGE";
	private String code = null;
	private String message = null;
	private OsfServiceMessage<?> responseMessage;

	/**
	 * A null code is never OK. An empty code is OK only if the configured OK code is also empty.
	 */
	public final boolean isOk() {
		return code != null && code.equals(ExecuteResult.OK_CODE);
	}

	/**
	 * @return 错误代码
	 */
	public final String getCode() {
		return code;
	}

	/**
	 * @return 错误信息
	 */
	public final String getMessage() {
		return message;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Code=").append(getCode()).append(";");
		sb.append("Message=").append(getMessage());
		return sb.toString();
	}

	private ExecuteResult(String code) {
		this.code = code;
	}

	private ExecuteResult(String code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * 创建一个成功的返回结果
	 * 
	 * @return 成功的返回结果
	 */
	public static ExecuteResult createOkResult() {			
		String mess = OSFI18nManager.getOSFMessageUsingContextLocale(OK_MESSAGE_KEY);		
		return new ExecuteResult(OK_CODE, mess);
	}

	/**
	 * 创建一个空的返回结果
	 * 
	 * @return 空的返回结果
	 */
	public static ExecuteResult createResult() {
		// This result carries an empty code and a null message.
		return new ExecuteResult("");
	}

	/**
	 * 创建一个包含错误代码和错误消息的返回结果
	 * 
	 * @param code 错误代码
	 * @param message 错误信息
	 * @return ExecuteResult
	 */
	public static ExecuteResult createResult(String code, String message) {
		return new ExecuteResult(code, message);
	}

	/**
	 * @param code 错误代码
	 * @param message 错误信息
	 * 
	 * @return ExecuteResult
	 */
	public static ExecuteResult createResult(int code, String message) {
		// The int code is turned into text, for example 99 becomes "99".
		return new ExecuteResult(code + "", message);
	}

	/**
	 * @param message 错误信息
	 * @return ExecuteResult
	 */
	public static ExecuteResult createCommonError(String message) {
		// "99" is the fixed code for common errors.
		return new ExecuteResult("99", message);
	}

	public static ExecuteResult createResult(String code) {
		return new ExecuteResult(code);
	}

	public OsfServiceMessage<?> getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(OsfServiceMessage<?> responseMessage) {
		this.responseMessage = responseMessage;
	}


}
