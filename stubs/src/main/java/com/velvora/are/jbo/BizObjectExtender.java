/*
 * Stand-in for the vendor runtime's object extender: adds computed attributes to query results
 * (see util.BizObjectHelper.extendBizObjectList).
 */
package com.velvora.are.jbo;

import com.velvora.are.lang.DataElement;

public interface BizObjectExtender {

	/** The attributes to add (name, type, label; the value is the initial value). */
	DataElement[] getExtendedAttributes();

	/** Sets the added attributes' values on an extended object. */
	void setExtendedAttributesValue(BizObject extendedObject) throws JBOException;
}
