/*
 * Stand-in for the vendor runtime's ordered set of named elements (JSON objects and arrays,
 * parameter sets): access by position and by name.
 */
package com.velvora.are.lang;

import java.util.List;

public interface ElementSet<T extends Element> {

	int size();

	T getElement(int index);

	/** The element with this name, or null. */
	T getElement(String name);

	List<T> elementList();
}
