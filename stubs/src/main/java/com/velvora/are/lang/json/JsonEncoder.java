/*
 * Stand-in for the vendor runtime's JSON writer: turns JsonObject/JsonArray, version-1
 * JSONObject, maps, collections, arrays, strings, numbers, booleans, dates
 * ("yyyy-MM-dd HH:mm:ss"), elements ({"name":..,"value":..}) and beans (public getters, by
 * property name) into JSON text.
 */
package com.velvora.are.lang.json;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import com.velvora.are.lang.DateX;
import com.velvora.are.lang.Element;
import com.velvora.are.util.json.JSONElement;
import com.velvora.are.util.json.JSONObject;

public final class JsonEncoder {

	private JsonEncoder() {
	}

	public static String encode(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value, new IdentityHashMap<Object, Boolean>());
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v, IdentityHashMap<Object, Boolean> open) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String || v instanceof Character || v instanceof Enum) {
			quote(sb, v instanceof Enum ? ((Enum<?>) v).name() : v.toString());
		} else if (v instanceof Number) {
			number(sb, (Number) v);
		} else if (v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Date) {
			quote(sb, DateX.format((Date) v, JsonElement.DATE_FORMAT));
		} else {
			if (open.put(v, Boolean.TRUE) != null)
				throw new IllegalArgumentException("JSON encode: cyclic reference to " + v.getClass().getName());
			container(sb, v, open);
			open.remove(v);
		}
	}

	private static void container(StringBuilder sb, Object v, IdentityHashMap<Object, Boolean> open) {
		if (v instanceof JsonObject) {
			sb.append('{');
			for (JsonElement e : ((JsonObject) v).elementList())
				member(sb, e.getName(), e.getValue(), open);
			end(sb, '}');
		} else if (v instanceof Json) {
			sb.append('[');
			for (JsonElement e : ((Json) v).elementList())
				item(sb, e.getValue(), open);
			end(sb, ']');
		} else if (v instanceof JSONObject) {
			boolean array = ((JSONObject) v).getType() == JSONObject.ARRAY;
			sb.append(array ? '[' : '{');
			for (JSONElement e : ((JSONObject) v).getElementTable()) {
				if (array)
					item(sb, e.getValue(), open);
				else
					member(sb, e.getName(), e.getValue(), open);
			}
			end(sb, array ? ']' : '}');
		} else if (v instanceof Element) {
			sb.append('{');
			member(sb, "name", ((Element) v).getName(), open);
			member(sb, "value", ((Element) v).getValue(), open);
			end(sb, '}');
		} else if (v instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				member(sb, String.valueOf(e.getKey()), e.getValue(), open);
			end(sb, '}');
		} else if (v instanceof Iterable) {
			sb.append('[');
			for (Iterator<?> it = ((Iterable<?>) v).iterator(); it.hasNext();)
				item(sb, it.next(), open);
			end(sb, ']');
		} else if (v.getClass().isArray()) {
			sb.append('[');
			for (int i = 0; i < Array.getLength(v); i++)
				item(sb, Array.get(v, i), open);
			end(sb, ']');
		} else if (JsonConverter.isPlainValue(v)) {
			quote(sb, v.toString());
		} else {
			sb.append('{');
			for (Map.Entry<String, Object> e : JsonConverter.beanProperties(v).entrySet())
				member(sb, e.getKey(), e.getValue(), open);
			end(sb, '}');
		}
	}

	private static void member(StringBuilder sb, String name, Object value, IdentityHashMap<Object, Boolean> open) {
		quote(sb, name == null ? "" : name);
		sb.append(':');
		write(sb, value, open);
		sb.append(',');
	}

	private static void item(StringBuilder sb, Object value, IdentityHashMap<Object, Boolean> open) {
		write(sb, value, open);
		sb.append(',');
	}

	/** Replaces a trailing comma by the closing bracket. */
	private static void end(StringBuilder sb, char close) {
		if (sb.charAt(sb.length() - 1) == ',')
			sb.setCharAt(sb.length() - 1, close);
		else
			sb.append(close);
	}

	private static void number(StringBuilder sb, Number n) {
		if (n instanceof Double || n instanceof Float) {
			double d = n.doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				sb.append("null");
			else if (d == Math.rint(d) && Math.abs(d) < 1e15)
				sb.append((long) d);
			else
				sb.append(d);
		} else if (n instanceof BigDecimal) {
			sb.append(((BigDecimal) n).toPlainString());
		} else {
			sb.append(n);
		}
	}

	static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}
}
