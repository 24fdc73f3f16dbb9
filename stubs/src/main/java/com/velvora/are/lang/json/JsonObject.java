/*
 * Stand-in for the vendor runtime's JSON object (version-2 messages): an ordered list of named
 * JsonElements. Names are looked up ignoring case (exact match first) unless the object was
 * made case sensitive. Putting a name that exists replaces that element in place.
 */
package com.velvora.are.lang.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.velvora.are.lang.DataElement;

public class JsonObject implements Json, Iterable<JsonElement> {

	private final List<JsonElement> elements = new ArrayList<JsonElement>();
	private final boolean caseSensitive;

	public JsonObject() {
		this(false);
	}

	/** @param caseSensitive true to match names exactly; false (the usual) to ignore case */
	public JsonObject(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	@Override
	public byte getType() {
		return OBJECT;
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public JsonElement getElement(int index) {
		return elements.get(index);
	}

	@Override
	public int indexOf(String name) {
		int found = -1;
		for (int i = 0; i < elements.size(); i++) {
			String n = elements.get(i).getName();
			if (n == null ? name == null : n.equals(name))
				return i;
			if (found < 0 && !caseSensitive && n != null && n.equalsIgnoreCase(name))
				found = i;
		}
		return found;
	}

	/** A copy of the element list. */
	@Override
	public List<JsonElement> elementList() {
		return new ArrayList<JsonElement>(elements);
	}

	@Override
	public Iterator<JsonElement> iterator() {
		return elementList().iterator();
	}

	public boolean getBoolean(String name) {
		JsonElement e = getElement(name);
		return e != null && e.getBoolean();
	}

	@Override
	public JsonObject putElement(String name, String value) {
		return put(JsonElement.valueOf(name, value));
	}

	public JsonObject putElement(String name, double value) {
		return put(JsonElement.valueOf(name, value));
	}

	@Override
	public JsonObject putElement(String name, int value) {
		return put(JsonElement.valueOf(name, value));
	}

	public JsonObject putElement(String name, long value) {
		return put(JsonElement.valueOf(name, value));
	}

	@Override
	public JsonObject putElement(String name, boolean value) {
		return put(JsonElement.valueOf(name, value));
	}

	/** Stores the reference: later changes to value show in this object. */
	@Override
	public JsonObject putElement(String name, Json value) {
		return put(JsonElement.valueOf(name, value));
	}

	@Override
	public JsonObject putElement(String name, Object value) {
		return put(JsonElement.valueOf(name, value));
	}

	/** Adds the element itself (replacing one of the same name). */
	public JsonObject putElement(JsonElement element) {
		return put(element);
	}

	public JsonObject putElement(DataElement element) {
		return put(JsonElement.valueOf(element.getName(), element.getValue()));
	}

	/** Puts the fields of value (a Json object, map or bean), replacing those of the same name. */
	@Override
	public JsonObject putElement(Object value) {
		Json json = JsonConverter.convertToJson(value);
		if (!(json instanceof JsonObject))
			throw new IllegalArgumentException("Not an object: " + value);
		for (JsonElement e : json.elementList())
			put(e);
		return this;
	}

	/** Puts each element through putElement(JsonElement). */
	public JsonObject putElements(List<JsonElement> list) {
		for (JsonElement e : list)
			putElement(e);
		return this;
	}

	public void remove(String name) {
		int i = indexOf(name);
		if (i >= 0)
			elements.remove(i);
	}

	public void clear() {
		elements.clear();
	}

	private JsonObject put(JsonElement e) {
		int i = indexOf(e.getName());
		if (i < 0)
			elements.add(e);
		else
			elements.set(i, e);
		return this;
	}

	@Override
	public String toString() {
		return JsonEncoder.encode(this);
	}
}
