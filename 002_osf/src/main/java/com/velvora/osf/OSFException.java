/*
 * Defines the error numbers of the OSF service framework and builds exceptions whose code is
 * derived from them under the OSFS prefix. The message-only and no-argument constructors fall back
 * to S9999_CUSTOM_ERROR and pass the text as the message argument. The numbered constructors pass
 * any arguments and cause straight to A3Exception.
 */
package com.velvora.osf;

import com.velvora.are.A3Exception;
import com.velvora.are.lang.StringX;

public class OSFException extends A3Exception {

	/**
	 * Error numbers grouped by range: 5 to 12 for configuration and service definition, 20 to 42
	 * for communication, packing and locating the service, 50 to 66 for filters, engine and access
	 * checks, 70 to 90 for controllers, clusters and rate limiting, then 1100 and above.
	 */
	public static final int S0005_SERVER_CONFIG = 5;
	public static final int S0010_SERVICE_SOURCE = 10;
	public static final int S0011_NO_FIELD_TAG = 11;
	public static final int S0012_GLOBAL_EXHEAD_ERROR = 12;
	
	public static final int S0020_SERVER_COMMUNICATION = 20;
	public static final int S0030_PACKER_ERROR = 30;
	public static final int S0040_NO_SYS_HEAD = 40;
	public static final int S0041_NO_SERVICE_CODE_FOUND = 41;
	public static final int S0042_NO_THIS_SERVICE = 42;
	public static final int S0050_FILTER_ERROR = 50;
	public static final int S0051_SERVICE_FILTERED = 51;
	public static final int S0060_ENGINE_ERROR = 60;
	
	public static final int S0061_RIGHT_FIELD_IS_NULL = 61;
	public static final int S0062_RIGHT_FIELD_NOT_MATCH = 62;
	
	public static final int S0063_IP_IS_NULL = 63;
	public static final int S0064_IP_NOT_MATCH = 64;
	public static final int S0065_IP_REGEX_ERROR = 65;
	public static final int S0066_IP_FILTER_CONFIG = 66;
	
	
	
	public static final int S0070_SERVICE_CONTROLLER = 70;
	public static final int S0071_SERVICE_DISABLED = 71;
	public static final int S0080_SERVER_CLUSTER = 80;
	public static final int S0081_CLUSTER_CONFIG = 81;
	public static final int S0090_RATE_LIMIT = 90;//限流
	public static final int S1100_VALIDATE_ERROR = 1100;//校验失败
	public static final int S1200_SERVICE_MANAGEMENT = 1200;//服务管理
	public static final int S1300_ASYN = 1300;//异步
	public static final int S200_CLIENT = 2000;

	public static final int S9999_CUSTOM_ERROR = 9999;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Combines the fixed OSFS prefix with the number through the inherited errorCode, so every
	 * constructor here shares one code namespace.
	 */
	private static String errorCode(int errorNumber) {
		return errorCode("OSFS",errorNumber);
	}
	
	public OSFException() {//try to use this in your service
		this(S9999_CUSTOM_ERROR);
	}
	
	public OSFException(String message) {//try to use this in your service
		// A message that StringX.isSpace accepts is passed on as an empty string instead.
		this(S9999_CUSTOM_ERROR,StringX.isSpace(message)?"":message);
	}
	
	public OSFException(String message,Throwable cause) {//try to use this in your service
		this(S9999_CUSTOM_ERROR,cause,StringX.isSpace(message)?"":message);
	}
	
	public OSFException(int errorNumber) {
		super(errorCode(errorNumber));
	}

	public OSFException(int errorNumber, Object ...arguments) {
		super(errorCode(errorNumber),arguments);
	}
	
	public OSFException(int errorNumber,Throwable cause) {
		super(errorCode(errorNumber),cause);
	}
	
	public OSFException(int errorNumber,Throwable cause,Object ...arguments) {
		super(errorCode(errorNumber),cause,arguments);
	}
}
