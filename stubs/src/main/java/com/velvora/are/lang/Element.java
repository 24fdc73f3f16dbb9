/*
 * Stand-in for the vendor runtime's named value: the common base of DataElement (typed value),
 * JsonElement and JSONElement (JSON message fields). A name and a value; null value = null element.
 */
package com.velvora.are.lang;

public abstract class Element {

	private final String name;

	protected Element(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract Object getValue();

	public abstract void setValue(Object value);

	public boolean isNull() {
		return getValue() == null;
	}

	@Override
	public String toString() {
		return name + "=" + getValue();
	}
}
