/*
 * Stand-in for the vendor runtime's HTML controls: the <option> list of a drop-down over the
 * items in use of a code (dict.als.manage.CodeManager), the given value selected, texts escaped.
 */
package com.velvora.awe.ui.widget;

import com.velvora.are.jbo.JBOException;
import com.velvora.dict.als.manage.CodeManager;

public final class HTMLControls {

	private HTMLControls() {
	}

	public static String generateDropDownSelect(String codeNo, String selectedValue) throws JBOException {
		String[] items = CodeManager.getItemArray(codeNo);
		StringBuilder html = new StringBuilder();
		for (int i = 0; i + 1 < items.length; i += 2) {
			html.append("<option value=\"").append(escape(items[i])).append('"');
			if (items[i].equals(selectedValue))
				html.append(" selected");
			html.append('>').append(escape(items[i + 1])).append("</option>");
		}
		return html.toString();
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
