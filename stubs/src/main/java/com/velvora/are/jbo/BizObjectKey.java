/*
 * Stand-in for the vendor runtime's business object key: the values of a JBO class's primary key
 * columns, in key order. The attributes are live (setting their values sets the key). Asking for
 * a name that is not a key column throws JBOException.
 */
package com.velvora.are.jbo;

import com.velvora.are.lang.DataElement;

public class BizObjectKey implements Cloneable {

	private final BizObjectClass bizObjectClass;
	private DataElement[] attributes;

	public BizObjectKey(BizObjectClass bizObjectClass) {
		this.bizObjectClass = bizObjectClass;
		int[] key = bizObjectClass.getKeyIndexes();
		attributes = new DataElement[key.length];
		for (int i = 0; i < key.length; i++)
			attributes[i] = bizObjectClass.newAttribute(key[i]);
	}

	public BizObjectClass getBizObjectClass() {
		return bizObjectClass;
	}

	public int getAttributeNumber() {
		return attributes.length;
	}

	public DataElement[] getAttributes() {
		return attributes.clone();
	}

	public DataElement getAttribute(int i) {
		return attributes[i];
	}

	public DataElement getAttribute(String name) throws JBOException {
		for (DataElement a : attributes)
			if (a.getName().equalsIgnoreCase(name))
				return a;
		throw new JBOException(name + " is not a key attribute of " + bizObjectClass.getAbsoluteName());
	}

	public void setAttributeValue(int i, Object value) throws JBOException {
		BizObject.set(attributes[i], value);
	}

	public void setAttributeValue(String name, Object value) throws JBOException {
		BizObject.set(getAttribute(name), value);
	}

	/** True when no key value is set (every value null or blank). */
	public boolean isEmpty() {
		for (DataElement a : attributes)
			if (!a.isNull() && a.getString().trim().length() > 0)
				return false;
		return true;
	}

	@Override
	public BizObjectKey clone() {
		try {
			BizObjectKey k = (BizObjectKey) super.clone();
			k.attributes = new DataElement[attributes.length];
			for (int i = 0; i < attributes.length; i++) {
				k.attributes[i] = BizObjectClass.copy(attributes[i], attributes[i].getName());
				k.attributes[i].setValue(attributes[i].getValue());
			}
			return k;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return bizObjectClass.getAbsoluteName() + java.util.Arrays.toString(attributes);
	}
}
