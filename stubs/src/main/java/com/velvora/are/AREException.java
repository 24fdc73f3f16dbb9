/*
 * Stand-in for the vendor runtime's general exception: an A3Exception whose text is the message
 * given to it.
 */
package com.velvora.are;

import java.util.Locale;

public class AREException extends A3Exception {

	private static final long serialVersionUID = 1L;

	private final String text;

	public AREException(String message) {
		this(message, null);
	}

	public AREException(String message, Throwable cause) {
		this("ARES9999", message, cause);
	}

	protected AREException(String errorCode, String message, Throwable cause) {
		super(errorCode, cause);
		this.text = message;
	}

	@Override
	public String getErrorMessage(Locale locale) {
		return text;
	}

	@Override
	public String getMessage() {
		return text;
	}
}
