/*
 * Stand-in for the vendor runtime's business object helpers: extendBizObjectList adds each
 * extender's attributes to every object of a list (not saved with the object) and lets the
 * extender fill them.
 */
package com.velvora.are.jbo.util;

import java.util.ArrayList;
import java.util.List;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.jbo.BizObjectExtender;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.impl.StateBizObject;
import com.velvora.are.lang.DataElement;

public final class BizObjectHelper {

	private BizObjectHelper() {
	}

	/** Extends the objects in place and returns them in a new list. */
	public static List<BizObject> extendBizObjectList(List<BizObject> list, BizObjectExtender[] extenders) throws JBOException {
		List<BizObject> result = new ArrayList<BizObject>();
		if (list == null)
			return result;
		for (BizObject o : list) {
			if (extenders != null) {
				for (BizObjectExtender x : extenders) {
					for (DataElement p : x.getExtendedAttributes()) {
						DataElement a = BizObjectClass.copy(p, p.getName());
						a.setValue(p.getValue());
						((StateBizObject) o).addAttribute(a, -1);
					}
					x.setExtendedAttributesValue(o);
				}
			}
			result.add(o);
		}
		return result;
	}
}
