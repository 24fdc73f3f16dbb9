/*
 * Stand-in for the vendor runtime's name manager: display names of codes and keys, read on each
 * call through the JBO layer: code items from CODE_LIBRARY (as CodeManager.getItemName), business
 * types from BUSINESS_TYPE (TYPENO -> TYPENAME), customers from CUSTOMER_INFO (CUSTOMERID ->
 * CUSTOMERNAME). An unknown or empty key gives "".
 */
package com.velvora.dict.als.manage;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;

public final class NameManager {

	private NameManager() {
	}

	public static String getItemName(String codeNo, String itemNo) throws JBOException {
		return CodeManager.getItemName(codeNo, itemNo, null);
	}

	public static String getItemName(String codeNo, String itemNo, String language) throws JBOException {
		return CodeManager.getItemName(codeNo, itemNo, language);
	}

	public static String getBusinessName(String typeNo) throws JBOException {
		return name("jbo.sys.BUSINESS_TYPE", "typeno", typeNo, "typename");
	}

	public static String getCustomerName(String customerId) throws JBOException {
		return name("jbo.app.CUSTOMER_INFO", "customerid", customerId, "customername");
	}

	private static String name(String cls, String keyColumn, String key, String nameColumn) throws JBOException {
		if (key == null || key.isEmpty())
			return "";
		BizObject bo = JBOFactory.createBizObjectQuery(cls, keyColumn + "=:key").setParameter("key", key).getSingleResult(false);
		String name = bo == null ? null : bo.getString(nameColumn);
		return name == null ? "" : name;
	}
}
