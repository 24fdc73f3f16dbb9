/*
 * Stand-in for the vendor runtime's JSON value (version-2 messages): the common interface of
 * JsonObject (type 0) and JsonArray (type 1), a set of JsonElements. Business objects become
 * objects of their attributes (name and value).
 */
package com.velvora.are.lang.json;

import java.util.List;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.DataElement;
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

	/** An object holding each attribute of the business object (null: an empty object). */
	static JsonObject createObject(BizObject bizObject) {
		JsonObject o = new JsonObject();
		if (bizObject != null)
			for (DataElement a : bizObject.getAttributes())
				o.putElement(a.getName(), a.getValue());
		return o;
	}

	/**
	 * An array of createObject(bizObject) for each object of the list (null: an empty array),
	 * holding only the named attributes when attributes is not null.
	 */
	static JsonArray createArray(List<BizObject> list, String[] attributes) {
		JsonArray a = new JsonArray();
		if (list != null)
			for (BizObject bo : list) {
				JsonObject o = createObject(bo);
				if (attributes != null) {
					JsonObject some = new JsonObject();
					for (String name : attributes)
						if (o.getElement(name) != null)
							some.putElement(o.getElement(name));
					o = some;
				}
				a.putElement(o);
			}
		return a;
	}

	/** 0 for an object, 1 for an array. */
	byte getType();

	/** Position of the element with this name, -1 when absent. */
	int indexOf(String name);

	/** The element at indexOf(name), or null. */
	@Override
	default JsonElement getElement(String name) {
		int i = indexOf(name);
		return i < 0 ? null : getElement(i);
	}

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
