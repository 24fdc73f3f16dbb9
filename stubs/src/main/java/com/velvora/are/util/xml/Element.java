/*
 * Stand-in for the vendor runtime's XML element wrapper: a read-only view over an
 * org.w3c.dom.Element with child lookup by name and trimmed text. A child's name matches when
 * its tag name equals the name asked for, or when its part after the prefix does ("osf:sysHead"
 * matches "sysHead"), since documents are parsed without namespace awareness.
 */
package com.velvora.are.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Element {

	private final org.w3c.dom.Element element;

	public Element(org.w3c.dom.Element element) {
		this.element = element;
	}

	/** The tag name as written, with its prefix if any. */
	public String getName() {
		return element.getTagName();
	}

	/** All child elements in document order. */
	public List<Element> getChildren() {
		return getChildren(null);
	}

	/** The child elements with this name in document order; empty when none. */
	public List<Element> getChildren(String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n instanceof org.w3c.dom.Element && (name == null || matches((org.w3c.dom.Element) n, name))) {
				result.add(new Element((org.w3c.dom.Element) n));
			}
		}
		return result;
	}

	/** The first child element with this name, or null. */
	public Element getChild(String name) {
		List<Element> list = getChildren(name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The trimmed text of the first child with this name, or null when there is no such child. */
	public String getChildTextTrim(String name) {
		Element child = getChild(name);
		return child == null ? null : child.getTextTrim();
	}

	/** The element's own text and CDATA (not its descendants'), trimmed; "" when none. */
	public String getTextTrim() {
		StringBuilder sb = new StringBuilder();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	private static boolean matches(org.w3c.dom.Element e, String name) {
		String tag = e.getTagName();
		return tag.equals(name) || tag.substring(tag.indexOf(':') + 1).equals(name);
	}
}
