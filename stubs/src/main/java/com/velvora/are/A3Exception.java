/*
 * Stand-in for the vendor runtime's coded exception: a code such as OSFS0042 (prefix and four
 * digits), arguments, and a message read from the resource bundle com.velvora.osf.OSFMessage by
 * that code, with {0}/{1} arguments filled in.
 */
package com.velvora.are;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.velvora.are.resource.UTF8Control;

public class A3Exception extends Exception {

	private static final long serialVersionUID = 1L;

	private static final String MESSAGE_BUNDLE = "com.velvora.osf.OSFMessage";

	private final String errorCode;
	private final Object[] arguments;

	public A3Exception(String errorCode) {
		this(errorCode, (Throwable) null);
	}

	public A3Exception(String errorCode, Object... arguments) {
		this(errorCode, null, arguments);
	}

	public A3Exception(String errorCode, Throwable cause) {
		this(errorCode, cause, new Object[0]);
	}

	public A3Exception(String errorCode, Throwable cause, Object... arguments) {
		super(errorCode, cause);
		this.errorCode = errorCode;
		this.arguments = arguments == null ? new Object[0] : arguments;
	}

	protected static String errorCode(String prefix, int number) {
		return String.format("%s%04d", prefix, number);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public String getErrorMessage(Locale locale) {
		Locale l = locale == null ? Locale.getDefault() : locale;
		String pattern;
		try {
			pattern = ResourceBundle.getBundle(MESSAGE_BUNDLE, l, new UTF8Control()).getString(errorCode);
		} catch (MissingResourceException e) {
			StringBuilder sb = new StringBuilder(String.valueOf(errorCode));
			for (Object a : arguments) {
				sb.append(' ').append(a);
			}
			return sb.toString();
		}
		return new MessageFormat(pattern, l).format(arguments);
	}

	@Override
	public String getMessage() {
		return errorCode + ": " + getErrorMessage(Locale.getDefault());
	}
}
