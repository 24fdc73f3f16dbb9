/*
 * Stand-in for the vendor runtime's business object: an ordered set of named, typed attributes
 * (DataElement) of one JBO class. Objects read by a query carry the selected items (class
 * columns, columns of joined classes, "as v.name" virtual items); new objects carry every column.
 * Only attributes that hold a column of the object's own class are saved. Names match ignoring
 * case; "v.name" finds the virtual item name. Every object the stand-in gives out is an
 * impl.StateBizObject, which keeps the state and original values.
 */
package com.velvora.are.jbo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.Element;
import com.velvora.are.lang.ElementSet;

public abstract class BizObject {

	private final BizObjectClass bizObjectClass;
	private final List<DataElement> attributes = new ArrayList<DataElement>();
	private final List<Integer> columns = new ArrayList<Integer>();
	private final Map<String, Integer> index = new HashMap<String, Integer>();

	protected BizObject(BizObjectClass bizObjectClass) {
		this.bizObjectClass = bizObjectClass;
	}

	/**
	 * Appends an attribute. column is the position of the class attribute it holds (-1: not
	 * saved). A name already present is not added again (false).
	 */
	protected boolean addAttribute(DataElement attribute, int column) {
		String key = attribute.getName().toUpperCase(Locale.ROOT);
		if (index.containsKey(key))
			return false;
		index.put(key, attributes.size());
		attributes.add(attribute);
		columns.add(column);
		return true;
	}

	public BizObjectClass getBizObjectClass() {
		return bizObjectClass;
	}

	public int getAttributeNumber() {
		return attributes.size();
	}

	public DataElement getAttribute(int i) throws JBOException {
		if (i < 0 || i >= attributes.size())
			throw new JBOException("No attribute at " + i + " in " + bizObjectClass.getAbsoluteName());
		return attributes.get(i);
	}

	/** The named attribute itself (changing its value changes the object). */
	public DataElement getAttribute(String name) throws JBOException {
		int i = indexOfAttribute(name);
		if (i < 0)
			throw new JBOException("Attribute " + name + " not found in " + bizObjectClass.getAbsoluteName());
		return attributes.get(i);
	}

	public DataElement[] getAttributes() {
		return attributes.toArray(new DataElement[attributes.size()]);
	}

	/** Position of the named attribute, -1 when absent. */
	public int indexOfAttribute(String name) {
		if (name == null)
			return -1;
		Integer i = index.get(name.toUpperCase(Locale.ROOT));
		if (i == null && name.length() > 2 && name.regionMatches(true, 0, "v.", 0, 2))
			i = index.get(name.substring(2).toUpperCase(Locale.ROOT));
		return i == null ? -1 : i;
	}

	/** The value as text; null when the value is null or the object has no such attribute. */
	public String getString(String name) throws JBOException {
		int i = indexOfAttribute(name);
		return i < 0 ? null : attributes.get(i).getString();
	}

	public double getDouble(String name) throws JBOException {
		return getAttribute(name).getDouble();
	}

	/** True when the value is null or the object has no such attribute. */
	public boolean isNull(String name) throws JBOException {
		int i = indexOfAttribute(name);
		return i < 0 || attributes.get(i).isNull();
	}

	public void setAttributeValue(String name, Object value) throws JBOException {
		set(getAttribute(name), value);
	}

	/** Copies the values of the elements named like attributes (null too); other names are ignored. */
	public void setAttributesValue(ElementSet<? extends Element> values) throws JBOException {
		if (values == null)
			return;
		for (Element e : values.elementList()) {
			int i = indexOfAttribute(e.getName());
			if (i >= 0)
				set(attributes.get(i), e.getValue());
		}
	}

	/** Sets the value; a value the attribute cannot take gives JBOException (also for BizObjectKey). */
	static void set(DataElement attribute, Object value) throws JBOException {
		try {
			attribute.setValue(value);
		} catch (RuntimeException e) {
			throw new JBOException("Bad value for " + attribute.getName() + ": " + value, e);
		}
	}

	/** A new key of the object's class holding the object's current key values. */
	public BizObjectKey getKey() throws JBOException {
		BizObjectKey key = new BizObjectKey(bizObjectClass);
		int[] keyColumns = bizObjectClass.getKeyIndexes();
		for (int k = 0; k < keyColumns.length; k++) {
			int i = indexOfColumn(keyColumns[k]);
			if (i >= 0)
				key.setAttributeValue(k, attributes.get(i).getValue());
		}
		return key;
	}

	/** 1 unchanged since read or saved, 2 new (not saved yet), 3 changed since read or saved. */
	public abstract int getState();

	protected DataElement attributeAt(int i) {
		return attributes.get(i);
	}

	/** The position of the class attribute held by attribute i, -1 when it holds none. */
	protected int getColumn(int i) {
		return columns.get(i);
	}

	/** The attribute that holds the class attribute at position column, -1 when none does. */
	protected int indexOfColumn(int column) {
		return columns.indexOf(column);
	}

	@Override
	public String toString() {
		return bizObjectClass.getAbsoluteName() + attributes;
	}
}
