/*
 * Stand-in for the vendor runtime's stateful business object: a BizObject that remembers whether
 * it is new and the values its attributes had when it was read or last saved. getState() is 2 for
 * a new object, 3 when a saved attribute's value differs from its original, else 1.
 */
package com.velvora.are.jbo.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.lang.DataElement;

public class StateBizObject extends BizObject {

	public static final int STATE_SYNCHRONIZED = 1;
	public static final int STATE_NEW = 2;
	public static final int STATE_CHANGED = 3;

	private boolean isNew;
	private final List<Object> originals = new ArrayList<Object>();

	public StateBizObject(BizObjectClass bizObjectClass, boolean isNew) {
		super(bizObjectClass);
		this.isNew = isNew;
	}

	/** Appends an attribute whose current value is its original value; see BizObject.addAttribute. */
	@Override
	public boolean addAttribute(DataElement attribute, int column) {
		if (!super.addAttribute(attribute, column))
			return false;
		originals.add(attribute.getValue());
		return true;
	}

	/** The value the attribute had when read or last saved; null for a new object or an unknown name. */
	public Object getOriginalValue(String name) {
		int i = indexOfAttribute(name);
		return i < 0 || isNew ? null : originals.get(i);
	}

	@Override
	public int getState() {
		if (isNew)
			return STATE_NEW;
		for (int i = 0; i < getAttributeNumber(); i++)
			if (getColumn(i) >= 0 && isChanged(i))
				return STATE_CHANGED;
		return STATE_SYNCHRONIZED;
	}

	/** Whether attribute i's value differs from its original value. */
	public boolean isChanged(int i) {
		Object a = originals.get(i);
		Object b = attributeAt(i).getValue();
		if (a instanceof Date && b instanceof Date)
			return ((Date) a).getTime() != ((Date) b).getTime();
		return a == null ? b != null : !a.equals(b);
	}

	/** The original value of attribute i. */
	public Object getOriginalValue(int i) {
		return originals.get(i);
	}

	/** Marks the object as stored: not new, current values become the originals. */
	public void setSynchronized() {
		isNew = false;
		for (int i = 0; i < getAttributeNumber(); i++)
			originals.set(i, attributeAt(i).getValue());
	}

	/** Marks the object as not stored (after a delete). */
	public void setNew() {
		isNew = true;
	}

	@Override
	public int getColumn(int i) {
		return super.getColumn(i);
	}

	@Override
	public int indexOfColumn(int column) {
		return super.indexOfColumn(column);
	}
}
