/*
 * Stand-in for the vendor runtime's version-1 JSON container: one class for objects (type 0,
 * named elements) and arrays (type 1, unnamed elements), holding JSONElements in order.
 * The base operations store directly; none routes through another overridable method.
 */
package com.velvora.are.util.json;

import java.util.ArrayList;
import java.util.List;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonEncoder;

public class JSONObject {

	public static final int OBJECT = 0;
	public static final int ARRAY = 1;

	private final int type;
	private final List<JSONElement> elements = new ArrayList<JSONElement>();

	/** @param type 0 object, 1 array */
	public JSONObject(int type) {
		this.type = type;
	}

	public static JSONObject createObject() {
		return new JSONObject(OBJECT);
	}

	public int getType() {
		return type;
	}

	public int size() {
		return elements.size();
	}

	public JSONElement get(int index) {
		return elements.get(index);
	}

	/** The first element with this name (matched exactly or ignoring case), or null. */
	public JSONElement getElementByName(String name, boolean ignoreCase) {
		for (JSONElement e : elements) {
			String n = e.getName();
			if (n != null && (ignoreCase ? n.equalsIgnoreCase(name) : n.equals(name)))
				return e;
		}
		return null;
	}

	/** A copy of the element list. */
	public List<JSONElement> getElementTable() {
		return new ArrayList<JSONElement>(elements);
	}

	/** The value of the named element (case ignored), null when absent. */
	public Object getValue(String name) {
		JSONElement e = getElementByName(name, true);
		return e == null ? null : e.getValue();
	}

	/** The value of the named element (case ignored) as text, null when absent or null. */
	public String getString(String name) {
		JSONElement e = getElementByName(name, true);
		return e == null || e.isNull() ? null : JsonElement.valueOf(null, e.getValue()).getString();
	}

	public JSONObject appendElement(boolean value) {
		return append(null, value);
	}

	public JSONObject appendElement(double value) {
		return append(null, value);
	}

	public JSONObject appendElement(int value) {
		return append(null, value);
	}

	public JSONObject appendElement(String value) {
		return append(null, value);
	}

	public JSONObject appendElement(Object value) {
		return append(null, value);
	}

	public JSONObject appendElement(JSONObject value) {
		return append(null, value);
	}

	public JSONObject appendElement(DataElement value) {
		return append(value.getName(), value.getValue());
	}

	public JSONObject appendElement(JSONElement element) {
		elements.add(element);
		return this;
	}

	public JSONObject appendElement(String name, boolean value) {
		return append(name, value);
	}

	public JSONObject appendElement(String name, double value) {
		return append(name, value);
	}

	public JSONObject appendElement(String name, int value) {
		return append(name, value);
	}

	public JSONObject appendElement(String name, String value) {
		return append(name, value);
	}

	public JSONObject appendElement(String name, Object value) {
		return append(name, value);
	}

	public JSONObject appendElement(String name, JSONObject value) {
		return append(name, value);
	}

	/** A named element with no value (type 3). */
	public JSONObject appendNullElement(String name) {
		return append(name, null);
	}

	public void add(JSONElement element) {
		elements.add(element);
	}

	public void add(int index, JSONElement element) {
		elements.add(index, element);
	}

	/** Appends a new unnamed element without value and returns it. */
	public JSONElement addElement() {
		JSONElement e = new JSONElement((byte) 3);
		elements.add(e);
		return e;
	}

	public void clear() {
		elements.clear();
	}

	public void remove(int index) {
		elements.remove(index);
	}

	/** Removes the elements with this name (exact). */
	public void remove(String name) {
		for (int i = elements.size() - 1; i >= 0; i--)
			if (name != null && name.equals(elements.get(i).getName()))
				elements.remove(i);
	}

	/**
	 * Appends an element; in an object a named element replaces the one with the same name.
	 */
	private JSONObject append(String name, Object value) {
		JSONElement e = new JSONElement(name, (byte) 3);
		e.setValue(value);
		int i = -1;
		if (type == OBJECT && name != null)
			for (int k = 0; k < elements.size() && i < 0; k++)
				if (name.equals(elements.get(k).getName()))
					i = k;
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
