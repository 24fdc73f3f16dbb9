/*
 * Stand-in for the vendor runtime's business object class: the description of a JBO class as
 * read from its table's JDBC metadata by impl.BizObjectTableMapper. The class jbo.sys.CODE_LIBRARY
 * maps to the table CODE_LIBRARY (last segment of the name); its attributes are the columns (type,
 * size, scale; label = column comment, else the name), its key the primary key. Attribute names
 * match ignoring case.
 */
package com.velvora.are.jbo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.velvora.are.lang.DataElement;

public class BizObjectClass {

	private final String name;
	private final String table;
	private final String label;
	private final DataElement[] attributes;
	private final boolean[] required;
	private final int[] key;
	private final Map<String, Integer> index = new HashMap<String, Integer>();

	/**
	 * @param attributes one prototype per column, in column order
	 * @param required   per column, true when the column is NOT NULL
	 * @param key        the positions of the primary key columns, in key order
	 */
	public BizObjectClass(String name, String table, String label, DataElement[] attributes, boolean[] required, int[] key) {
		this.name = name;
		this.table = table;
		this.label = label;
		this.attributes = attributes;
		this.required = required;
		this.key = key;
		for (int i = 0; i < attributes.length; i++)
			index.put(attributes[i].getName().toUpperCase(Locale.ROOT), i);
	}

	/** The full class name, e.g. jbo.sys.CODE_LIBRARY. */
	public String getAbsoluteName() {
		return name;
	}

	/** The table comment, else the class name. */
	public String getLabel() {
		return label == null ? name : label;
	}

	/** The table name as the database stores it. */
	public String getTable() {
		return table;
	}

	/** Copies of the attribute descriptions, in column order. */
	public DataElement[] getAttributes() {
		DataElement[] r = new DataElement[attributes.length];
		for (int i = 0; i < r.length; i++)
			r[i] = newAttribute(i);
		return r;
	}

	/** A copy of the named attribute's description, null when the class has no such attribute. */
	public DataElement getAttribute(String name) {
		int i = indexOfAttribute(name);
		return i < 0 ? null : newAttribute(i);
	}

	/** The UI hints of the named attribute, null when the class has no such attribute. */
	public AttributeUIHints getAttributeUIHint(String name) {
		int i = indexOfAttribute(name);
		return i < 0 ? null : new AttributeUIHints(required[i]);
	}

	public int getAttributeNumber() {
		return attributes.length;
	}

	/** Position of the attribute (name ignoring case), -1 when absent. */
	public int indexOfAttribute(String name) {
		Integer i = name == null ? null : index.get(name.toUpperCase(Locale.ROOT));
		return i == null ? -1 : i;
	}

	/** The positions of the key attributes. */
	public int[] getKeyIndexes() {
		return key.clone();
	}

	/** A new empty attribute (no value) like the column at position i. */
	public DataElement newAttribute(int i) {
		return copy(attributes[i], attributes[i].getName());
	}

	/** A new empty element with the given name and the type, size and label of the prototype. */
	public static DataElement copy(DataElement prototype, String name) {
		DataElement e = new DataElement(name, prototype.getType());
		e.setLength(prototype.getLength());
		e.setScale(prototype.getScale());
		if (!prototype.getLabel().equals(prototype.getName()))
			e.setLabel(prototype.getLabel());
		return e;
	}

	@Override
	public String toString() {
		return name + "(" + table + ")";
	}
}
