/*
 * Stand-in for the vendor runtime's configuration document: the tree of Nodes read from one XML
 * file, reached through its root node.
 */
package com.velvora.are.util.conf;

public class Configuration {

	private final Node rootNode;

	Configuration(Node rootNode) {
		this.rootNode = rootNode;
	}

	public Node getRootNode() {
		return rootNode;
	}
}
