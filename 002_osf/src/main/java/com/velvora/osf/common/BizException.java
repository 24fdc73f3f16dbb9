/*
 * Business exception whose codes are numbers under the BIZE prefix. Every constructor ends in an
 * A3Exception constructor, passing that code with an optional cause and optional message
 * arguments.
 */
package com.velvora.osf.common;

import com.velvora.are.A3Exception;
import com.velvora.are.lang.StringX;

/**
 * 业务异常。
 */
public class BizException extends A3Exception {

	private static final long serialVersionUID = 1L;

	// 返回代码
	/**
	 * 自定义异常
	 */
	public static final int E9999_CUSTOM_ERROR = 9999;

	/**
	 * 错误代码 E1001，业务对象：{0}在系统里面不存在
	 */
	public static final int E1001_BUSINESSOBJECT_NOTFOUND = 1001;

	/**
	 * 错误代码 E1002，业务对象：{0}在系统里面已经存在
	 */
	public static final int E1002_BUSINESSOBJECT_EXIST = 1002;

	/**
	 * 错误代码 E1003，服务参数：{0}不存在
	 */
	public static final int E1003_SERVICE_ARG_NOTFOUND = 1003;

	/**
	 * 错误代码 E1004，变量{0}解释错误
	 */
	public static final int E1004_VARIABLE_ILLEGAL = 1004;

	/**
	 * 错误代码 E1005，用户{0}没有{1}的权限
	 */
	public static final int E1005_HAS_NO_BIZRIGHT = 1005;

	/**
	 * 错误代码 E1801，意见{0}未签署
	 */
	public static final int E1801_OPINION_NOT_SIGNED = 1801;

	/**
	 * 错误代码 E1802，任务已经提交
	 */
	public static final int E1802_TASK_ALREADY_SUBMITED = 1802;

	/**
	 * 错误代码 E2000，分类未评级
	 */
	public static final int E2000_CLASSIFY_NOT_EVALUATED = 2000;

	/**
	 * Every constructor builds its code through this method, so all codes share the BIZE prefix
	 * with the given number.
	 */
	private static String errorCode(int errorNumber) {
		return errorCode("BIZE", errorNumber);
	}

	/**
	 * @see A3Exception
	 */
	public BizException() {
		this(E9999_CUSTOM_ERROR);
	}

	/**
	 * @see A3Exception
	 */
	public BizException(String message) {
		// A blank or whitespace-only message is replaced by an empty string. That text is passed
		// as the single argument of E9999_CUSTOM_ERROR, which resolves to the number-and-arguments
		// constructor.
		this(E9999_CUSTOM_ERROR, StringX.isSpace(message) ? "" : message);
	}

	/**
	 * @see A3Exception
	 */
	public BizException(String message, Throwable cause) {
		// The same blank rule applies here. This call resolves to the number, cause and arguments
		// constructor, so the cause is kept alongside the message.
		this(E9999_CUSTOM_ERROR, cause, StringX.isSpace(message) ? "" : message);
	}

	/**
	 * @see A3Exception
	 */
	public BizException(int errorNumber) {
		super(errorCode(errorNumber));
	}

	/**
	 * @see A3Exception
	 */
	public BizException(int errorNumber, Object... arguments) {
		super(errorCode(errorNumber), arguments);
	}

	/**
	 * @see A3Exception
	 */
	public BizException(int errorNumber, Throwable cause) {
		super(errorCode(errorNumber), cause);
	}

	/**
	 * @see A3Exception
	 */
	public BizException(int errorNumber, Throwable cause,
			Object... arguments) {
		super(errorCode(errorNumber), cause, arguments);
	}

}
