/*
 * Signals an overload rejection with error code 90, keeping its message argument for getArgument;
 * MicroServiceServlet answers it with 403.
 */
package com.velvora.osf.server;

import com.velvora.osf.OSFException;

public class OutOfLoadException extends OSFException{
	private String argument = null;
	private final static long serialVersionUID = -4444350431889467501L;
	
	public OutOfLoadException(String argument) {
		super(90,argument);
		this.argument=argument;
	}
	public String getArgument() {
		return this.argument;
	}
}
