/*
 * Stand-in for the vendor runtime's entry point: logs, properties and registered services.
 * Properties come from the classpath resource are.properties, then system properties
 * (a system property wins); ${NAME} in a value is replaced by another property. CONFDIR defaults
 * to the classpath root (classpath:), APP_HOME to the working folder. No service is registered
 * by configuration.
 */
package com.velvora.are;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velvora.are.log.Log;

public final class ARE {

	private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");
	private static volatile Properties properties;

	private ARE() {
	}

	public static Log getLog() {
		return Log.getLog("com.velvora");
	}

	public static Log getLog(Class<?> c) {
		return Log.getLog(c.getName());
	}

	private static Properties properties() {
		Properties p = properties;
		if (p == null) {
			p = new Properties();
			p.setProperty("CONFDIR", "classpath:");
			p.setProperty("APP_HOME", "file:" + new File("").getAbsolutePath());
			try (InputStream in = ARE.class.getClassLoader().getResourceAsStream("are.properties")) {
				if (in != null) {
					p.load(in);
				}
			} catch (Exception e) {
				getLog(ARE.class).warn("are.properties can not be read", e);
			}
			properties = p;
		}
		return p;
	}

	public static String getProperty(String name) {
		String v = System.getProperty(name, properties().getProperty(name));
		if (v == null) {
			return null;
		}
		Matcher m = VAR.matcher(v);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String r = m.group(1).equals(name) ? null : getProperty(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(r == null ? m.group() : r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String getProperty(String name, String defaultValue) {
		String v = getProperty(name);
		return v == null ? defaultValue : v;
	}

	/**
	 * This stand-in registers no services by configuration: callers fall back to their default.
	 */
	public static AREServiceStub getServiceStub(String serviceId) {
		return null;
	}
}
