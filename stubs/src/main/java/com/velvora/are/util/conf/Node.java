/*
 * Stand-in for the vendor runtime's configuration tree node: one XML element with its name,
 * trimmed text value, attributes (in the order the DOM parser gives them: by name) and child
 * elements (in document order).
 * The tree is plain memory, built by XMLFileLoader; changes made through the setters stay in it.
 */
package com.velvora.are.util.conf;

import java.util.ArrayList;
import java.util.List;

public class Node {

	private final String name;
	private String value;
	private Attributes attributes = new Attributes();
	private final List<Node> children = new ArrayList<Node>();

	Node(String name) {
		this.name = name;
	}

	/** The element's tag name as written in the file. */
	public String getName() {
		return name;
	}

	/** The element's own text, trimmed; "" when it has none. */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	/** The first child element with this name, or null. */
	public Node getChild(String name) {
		for (Node n : children) {
			if (n.name.equals(name)) {
				return n;
			}
		}
		return null;
	}

	/** All child elements, in document order (the node's own list). */
	public List<Node> getChildren() {
		return children;
	}

	/** The child elements with this name, in document order (a new list, empty when none). */
	public List<Node> getChildren(String name) {
		List<Node> result = new ArrayList<Node>();
		for (Node n : children) {
			if (n.name.equals(name)) {
				result.add(n);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "<" + name + ">";
	}
}
