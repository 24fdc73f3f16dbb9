/*
 * Stand-in for the vendor runtime's code manager: code lists and item names from the table
 * CODE_LIBRARY (CODENO, ITEMNO, ITEMNAME, SORTNO, ISINUSE) through the JBO layer, read on each
 * call. Lists hold the items in use (ISINUSE='1') by SORTNO; names are found in use or not. With
 * a language, names go through awe.res.LanguageManager.
 */
package com.velvora.dict.als.manage;

import java.util.ArrayList;
import java.util.List;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.awe.res.LanguageManager;

public final class CodeManager {

	private static final String CODE_LIBRARY = "jbo.sys.CODE_LIBRARY";

	private CodeManager() {
	}

	/** The items in use of the code as [itemNo, itemName, itemNo, itemName, ...]. */
	public static String[] getItemArray(String codeNo) throws JBOException {
		return getItemArray(codeNo, null);
	}

	/** As getItemArray(codeNo), names in the language (null or empty: as stored). */
	public static String[] getItemArray(String codeNo, String language) throws JBOException {
		List<BizObject> items = JBOFactory.createBizObjectQuery(CODE_LIBRARY, "codeno=:codeNo and isinuse='1' order by sortno, itemno")
				.setParameter("codeNo", codeNo).getResultList(false);
		List<String> result = new ArrayList<String>();
		for (BizObject item : items) {
			result.add(item.getString("itemno"));
			result.add(LanguageManager.getCodeLanguage(language, codeNo, item.getString("itemname")));
		}
		return result.toArray(new String[result.size()]);
	}

	/** The name of the item, "" when the code has no such item. */
	public static String getItemName(String codeNo, String itemNo, String language) throws JBOException {
		BizObject item = JBOFactory.createBizObjectQuery(CODE_LIBRARY, "codeno=:codeNo and itemno=:itemNo")
				.setParameter("codeNo", codeNo).setParameter("itemNo", itemNo).getSingleResult(false);
		String name = item == null ? null : item.getString("itemname");
		return name == null ? "" : LanguageManager.getCodeLanguage(language, codeNo, name);
	}

	/** The names of the comma-separated items, joined by commas ("" for an unknown item). */
	public static String getItemNames(String codeNo, String itemNos, String language) throws JBOException {
		if (itemNos == null || itemNos.isEmpty())
			return "";
		StringBuilder names = new StringBuilder();
		for (String itemNo : itemNos.split(",")) {
			if (names.length() > 0)
				names.append(',');
			names.append(getItemName(codeNo, itemNo.trim(), language));
		}
		return names.toString();
	}
}
