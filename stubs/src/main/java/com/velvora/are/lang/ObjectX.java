/*
 * Stand-in for the vendor runtime's object helper: sets bean properties from Properties by
 * calling the public setters named "set" + capitalised key, converting the text to the
 * setter's parameter type (a String setter is preferred when overloaded).
 */
package com.velvora.are.lang;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Properties;

public final class ObjectX {

	/** Parameter types a text value can be converted to, in order of preference. */
	private static final Class<?>[] TYPES = { String.class, int.class, Integer.class, long.class, Long.class,
			boolean.class, Boolean.class, double.class, Double.class, float.class, Float.class, short.class,
			Short.class, byte.class, Byte.class, char.class, Character.class };

	private ObjectX() {
	}

	/**
	 * For each entry calls bean.setKey(value). A key without a usable setter is an error when
	 * strict, and is skipped otherwise. Exceptions thrown by a setter are passed on.
	 */
	public static void setProperties(Object bean, Properties properties, boolean strict) throws Exception {
		for (Map.Entry<Object, Object> e : properties.entrySet()) {
			String key = String.valueOf(e.getKey());
			Object value = e.getValue();
			Method setter = findSetter(bean.getClass(), key, value);
			if (setter == null) {
				if (strict)
					throw new IllegalArgumentException("No setter for property " + key + " in " + bean.getClass().getName());
				continue;
			}
			Class<?> t = setter.getParameterTypes()[0];
			Object arg = t.isInstance(value) ? value : convert(String.valueOf(value), t);
			try {
				setter.invoke(bean, arg);
			} catch (InvocationTargetException ex) {
				Throwable c = ex.getCause();
				if (c instanceof Exception)
					throw (Exception) c;
				throw (Error) c;
			}
		}
	}

	private static Method findSetter(Class<?> c, String key, Object value) {
		if (key.isEmpty())
			return null;
		String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		Method best = null;
		int bestRank = Integer.MAX_VALUE;
		for (Method m : c.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterTypes().length != 1 || Modifier.isStatic(m.getModifiers()))
				continue;
			Class<?> t = m.getParameterTypes()[0];
			int rank = value != null && t.isInstance(value) && t != Object.class ? -1 : rank(t);
			if (rank < bestRank) {
				best = m;
				bestRank = rank;
			}
		}
		return best;
	}

	private static int rank(Class<?> t) {
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i] == t)
				return i;
		return Integer.MAX_VALUE;
	}

	private static Object convert(String s, Class<?> t) {
		String v = s.trim();
		if (t == String.class)
			return s;
		if (t == int.class || t == Integer.class)
			return Integer.valueOf(v);
		if (t == long.class || t == Long.class)
			return Long.valueOf(v);
		if (t == boolean.class || t == Boolean.class)
			return StringX.parseBoolean(v);
		if (t == double.class || t == Double.class)
			return Double.valueOf(v);
		if (t == float.class || t == Float.class)
			return Float.valueOf(v);
		if (t == short.class || t == Short.class)
			return Short.valueOf(v);
		if (t == byte.class || t == Byte.class)
			return Byte.valueOf(v);
		if (v.length() != 1)
			throw new IllegalArgumentException("Not a single character: " + s);
		return v.charAt(0);
	}
}
