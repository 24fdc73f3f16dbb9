/*
 * Stand-in for the vendor runtime's JSON array (version-2 messages): an ordered list of
 * JsonElements (usually unnamed). Every put appends.
 */
package com.velvora.are.lang.json;

import java.util.ArrayList;
import java.util.List;

import com.velvora.are.lang.DataElement;

public class JsonArray implements Json {

	private final List<JsonElement> elements = new ArrayList<JsonElement>();

	public JsonArray() {
	}

	@Override
	public byte getType() {
		return ARRAY;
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
		for (int i = 0; i < elements.size(); i++) {
			String n = elements.get(i).getName();
			if (n != null && n.equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	/** A copy of the element list. */
	@Override
	public List<JsonElement> elementList() {
		return new ArrayList<JsonElement>(elements);
	}

	/** Appends value (a JsonElement is appended itself). */
	@Override
	public JsonArray putElement(Object value) {
		return add(value instanceof JsonElement ? (JsonElement) value : JsonElement.valueOf(value));
	}

	public JsonArray putElement(JsonElement element) {
		return add(element);
	}

	public JsonArray putElement(DataElement element) {
		return add(JsonElement.valueOf(element.getName(), element.getValue()));
	}

	@Override
	public JsonArray putElement(String name, String value) {
		return add(JsonElement.valueOf(name, value));
	}

	@Override
	public JsonArray putElement(String name, int value) {
		return add(JsonElement.valueOf(name, value));
	}

	@Override
	public JsonArray putElement(String name, boolean value) {
		return add(JsonElement.valueOf(name, value));
	}

	@Override
	public JsonArray putElement(String name, Json value) {
		return add(JsonElement.valueOf(name, value));
	}

	@Override
	public JsonArray putElement(String name, Object value) {
		return add(JsonElement.valueOf(name, value));
	}

	private JsonArray add(JsonElement e) {
		elements.add(e);
		return this;
	}

	@Override
	public String toString() {
		return JsonEncoder.encode(this);
	}
}
