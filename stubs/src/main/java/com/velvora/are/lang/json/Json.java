/*
 * Stand-in for the vendor runtime's JSON value (version-2 messages): the common interface of
 * JsonObject (type 0) and JsonArray (type 1), a set of JsonElements.
 */
package com.velvora.are.lang.json;

import com.velvora.are.lang.ElementSet;

public interface Json extends ElementSet<JsonElement> {

	byte OBJECT = 0;
	byte ARRAY = 1;

	static JsonObject createObject() {
		return new JsonObject();
	}

	static JsonArray createArray() {
		return new JsonArray();
	}

	/** 0 for an object, 1 for an array. */
	byte getType();

	/** Position of the element with this name, -1 when absent. */
	int indexOf(String name);

	/** The value of the named element, null when absent. */
	default Object getValue(String name) {
		JsonElement e = getElement(name);
		return e == null ? null : e.getValue();
	}

	default Object getValue(int index) {
		return getElement(index).getValue();
	}

	default String getString(String name) {
		JsonElement e = getElement(name);
		return e == null ? null : e.getString();
	}

	/** The named value as an int, 0 when absent or null. */
	default int getInt(String name) {
		JsonElement e = getElement(name);
		return e == null ? 0 : e.getInt();
	}

	/** The named value as Json, null when absent or null. */
	default Json getJson(String name) {
		JsonElement e = getElement(name);
		return e == null ? null : e.getJson();
	}

	/** Array: appends value. Object: puts the fields of value (a Json object, map or bean). */
	Json putElement(Object value);

	Json putElement(String name, String value);

	Json putElement(String name, int value);

	Json putElement(String name, boolean value);

	Json putElement(String name, Json value);

	Json putElement(String name, Object value);
}
