/*
 * Stand-in for the vendor runtime's JSON field of version-1 messages: a name, a value and a type
 * code (0 string, 1 number, 2 boolean, 3 null/unset, 4 object, 5 array). Setting a value sets
 * the type from the value (dates become "yyyy-MM-dd HH:mm:ss" text; maps, lists, arrays,
 * beans and version-2 Json become JSONObjects); setting null keeps the type.
 */
package com.velvora.are.util.json;

import com.velvora.are.lang.Element;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonElement;

public class JSONElement extends Element {

	private byte type;
	private Object value;

	public JSONElement(String name, byte type) {
		super(name);
		this.type = type;
	}

	public JSONElement(byte type) {
		this(null, type);
	}

	public static JSONElement valueOf(String name, JSONObject value) {
		JSONElement e = new JSONElement(name, JsonElement.NULL);
		e.setValue(value);
		return e;
	}

	/** An unnamed element holding the object (array item). */
	public static JSONElement valueOf(JSONObject value) {
		return valueOf(null, value);
	}

	/** An unnamed string element (array item). */
	public static JSONElement valueOf(String value) {
		JSONElement e = new JSONElement(null, JsonElement.STRING);
		e.setValue(value);
		return e;
	}

	public byte getType() {
		return type;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object v) {
		if (v instanceof JSONObject) {
			type = ((JSONObject) v).getType() == JSONObject.ARRAY ? JsonElement.ARRAY : JsonElement.OBJECT;
			value = v;
			return;
		}
		// the version-2 element applies the same typing rules; containers come back as Json
		JsonElement e = new JsonElement(getName(), type);
		e.setValue(v instanceof Element ? ((Element) v).getValue() : v);
		type = e.getType();
		value = e.getValue() instanceof Json ? toJSON((Json) e.getValue()) : e.getValue();
	}

	public void setValue(String v) {
		setValue((Object) v);
	}

	public void setValue(double v) {
		setValue((Object) Double.valueOf(v));
	}

	public void setValue(Double v) {
		setValue((Object) v);
	}

	public void setValue(int v) {
		setValue((Object) Integer.valueOf(v));
	}

	public void setValue(long v) {
		setValue((Object) Long.valueOf(v));
	}

	public void setValue(boolean v) {
		setValue((Object) Boolean.valueOf(v));
	}

	public void setValue(JSONObject v) {
		setValue((Object) v);
	}

	/** Clears the value; the type code stays. */
	public void setNull() {
		value = null;
	}

	private static JSONObject toJSON(Json json) {
		JSONObject r = new JSONObject(json.getType() == Json.ARRAY ? JSONObject.ARRAY : JSONObject.OBJECT);
		for (JsonElement e : json.elementList()) {
			JSONElement c = new JSONElement(e.getName(), e.getType());
			c.setValue(e.getValue());
			r.add(c);
		}
		return r;
	}
}
