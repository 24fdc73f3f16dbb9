/*
 * Stand-in for the vendor runtime's log: hands every call on to java.util.logging.
 */
package com.velvora.are.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log getLog(String name) {
		return new Log(Logger.getLogger(name));
	}

	private void log(Level level, Object message, Throwable t) {
		if (!logger.isLoggable(level)) {
			return;
		}
		if (message instanceof Throwable && t == null) {
			t = (Throwable) message;
			message = t.toString();
		}
		logger.log(level, String.valueOf(message), t);
	}

	public void trace(Object message) {
		log(Level.FINEST, message, null);
	}

	public void debug(Object message) {
		log(Level.FINE, message, null);
	}

	public void debug(Object message, Throwable t) {
		log(Level.FINE, message, t);
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void info(Object message, Throwable t) {
		log(Level.INFO, message, t);
	}

	public void warn(Object message) {
		log(Level.WARNING, message, null);
	}

	public void warn(Object message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	public void error(Object message) {
		log(Level.SEVERE, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.SEVERE, message, t);
	}
}
