/*
 * Stand-in for the vendor runtime's object-to-Json converter: Json as itself, maps and beans
 * (public getters) to JsonObject, collections and arrays to JsonArray, version-1 JSONObjects to
 * their version-2 form, JSON text decoded; plain values (numbers, strings, dates...) give null.
 */
package com.velvora.are.lang.json;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import com.velvora.are.AREException;
import com.velvora.are.lang.Element;
import com.velvora.are.util.json.JSONElement;
import com.velvora.are.util.json.JSONObject;

public final class JsonConverter {

	private JsonConverter() {
	}

	public static Json convertToJson(Object v) {
		if (v == null || v instanceof Json)
			return (Json) v;
		if (v instanceof Element)
			return convertToJson(((Element) v).getValue());
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (!(s.startsWith("{") || s.startsWith("[")))
				return null;
			try {
				return JsonDecoder.decode(s);
			} catch (AREException e) {
				return null;
			}
		}
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			Json r = o.getType() == JSONObject.ARRAY ? new JsonArray() : new JsonObject();
			for (JSONElement e : o.getElementTable())
				r.putElement(e.getName(), e.getValue());
			return r;
		}
		if (v instanceof Map) {
			JsonObject r = new JsonObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				r.putElement(String.valueOf(e.getKey()), e.getValue());
			return r;
		}
		if (v instanceof Iterable) {
			JsonArray r = new JsonArray();
			for (Object o : (Iterable<?>) v)
				r.putElement(o);
			return r;
		}
		if (v.getClass().isArray()) {
			JsonArray r = new JsonArray();
			for (int i = 0; i < Array.getLength(v); i++)
				r.putElement(Array.get(v, i));
			return r;
		}
		if (isPlainValue(v))
			return null;
		JsonObject r = new JsonObject();
		for (Map.Entry<String, Object> e : beanProperties(v).entrySet())
			r.putElement(e.getKey(), e.getValue());
		return r;
	}

	/** Values written as text, not as objects: numbers, strings, dates, JDK types and the like. */
	static boolean isPlainValue(Object v) {
		String cn = v.getClass().getName();
		return v instanceof Number || v instanceof CharSequence || v instanceof Boolean || v instanceof Character
				|| v instanceof Date || v instanceof Enum || cn.startsWith("java.") || cn.startsWith("javax.");
	}

	/**
	 * The bean's readable properties by name: public no-argument getX()/isX() methods (not
	 * getClass), named like JavaBeans ("getURL" gives "URL", "getUserId" gives "userId").
	 */
	static Map<String, Object> beanProperties(Object bean) {
		Map<String, Object> r = new TreeMap<String, Object>();
		for (Method m : bean.getClass().getMethods()) {
			if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0 || m.isBridge()
					|| m.getReturnType() == void.class)
				continue;
			String n = m.getName();
			String p;
			if (n.startsWith("get") && n.length() > 3 && !n.equals("getClass"))
				p = n.substring(3);
			else if (n.startsWith("is") && n.length() > 2
					&& (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class))
				p = n.substring(2);
			else
				continue;
			if (!(p.length() > 1 && Character.isUpperCase(p.charAt(1)) && Character.isUpperCase(p.charAt(0))))
				p = Character.toLowerCase(p.charAt(0)) + p.substring(1);
			try {
				if (!Modifier.isPublic(m.getDeclaringClass().getModifiers()))
					m.setAccessible(true);
				r.put(p, m.invoke(bean));
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("Getter " + n + " failed: " + e.getCause(), e.getCause());
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new IllegalStateException("Getter " + n + " not readable: " + e, e);
			}
		}
		return r;
	}
}
