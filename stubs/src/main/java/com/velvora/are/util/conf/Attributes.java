/*
 * Stand-in for the vendor runtime's attribute list of a configuration node: named string values
 * (DataElement of type string). Names are matched exactly; a new attribute goes to the end.
 */
package com.velvora.are.util.conf;

import java.util.ArrayList;
import java.util.List;

import com.velvora.are.lang.DataElement;

public class Attributes {

	private final List<DataElement> elements = new ArrayList<DataElement>();

	public Attributes() {
	}

	/** The attribute with this name, or null when absent. */
	public DataElement getAttribute(String name) {
		for (DataElement e : elements) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	/** The attribute with this name, or a new element holding defaultValue when absent. */
	public DataElement getAttribute(String name, String defaultValue) {
		DataElement e = getAttribute(name);
		return e == null ? DataElement.valueOf(name, defaultValue) : e;
	}

	/** All attributes (the node's own list). */
	public List<DataElement> getAttributes() {
		return elements;
	}

	/** Same as getAttributes(). */
	public List<DataElement> elementList() {
		return elements;
	}

	/** The text of the attribute with this name, or null when absent. */
	public String getString(String name) {
		DataElement e = getAttribute(name);
		return e == null ? null : e.getString();
	}

	/** Sets the attribute: an existing one gets the new value, otherwise it is appended. */
	public void addAttribute(String name, String value) {
		DataElement e = getAttribute(name);
		if (e == null) {
			elements.add(DataElement.valueOf(name, value));
		} else {
			e.setValue(value);
		}
	}
}
