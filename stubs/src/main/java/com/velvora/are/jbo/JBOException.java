/*
 * Stand-in for the vendor runtime's JBO error: a checked AREException thrown by the business
 * object layer (SQL failures, unknown classes or attributes, missing keys or parameters). Codes
 * are "JBO" and four digits: JBO9999 for a plain message, JBO<code> for a numbered cause.
 */
package com.velvora.are.jbo;

import com.velvora.are.AREException;

public class JBOException extends AREException {

	private static final long serialVersionUID = 1L;

	public JBOException(String message) {
		super(errorCode("JBO", 9999), message, null);
	}

	public JBOException(String message, Throwable cause) {
		super(errorCode("JBO", 9999), message, cause);
	}

	public JBOException(int code, Throwable cause) {
		super(errorCode("JBO", code), cause == null ? null : String.valueOf(cause.getMessage()), cause);
	}
}
