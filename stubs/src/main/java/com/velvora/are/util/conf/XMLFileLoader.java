/*
 * Stand-in for the vendor runtime's XML configuration reader: parses a file or stream with the
 * JDK's DOM parser and copies it into a Configuration tree (elements become Nodes, attributes
 * become Attributes, the element's own text and CDATA, trimmed, becomes the Node value;
 * comments and processing instructions are dropped), and writes such a tree back to a file.
 */
package com.velvora.are.util.conf;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import com.velvora.are.lang.DataElement;

public class XMLFileLoader {

	public XMLFileLoader() {
	}

	public Configuration loadConfiguration(File file) throws Exception {
		return toConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
	}

	/** Reads the stream to its end; the caller closes it. */
	public Configuration loadConfiguration(InputStream in) throws Exception {
		return toConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
	}

	/**
	 * Writes the tree as an indented UTF-8 XML document, replacing the file (each Node an element
	 * with its attributes, its value as text before its children).
	 */
	public void saveConfiguration(Configuration conf, File file) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(toElement(doc, conf.getRootNode()));
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		t.transform(new DOMSource(doc), new StreamResult(file));
	}

	private static Element toElement(Document doc, Node node) {
		Element e = doc.createElement(node.getName());
		for (DataElement a : node.getAttributes().getAttributes()) {
			if (a.getString() != null) {
				e.setAttribute(a.getName(), a.getString());
			}
		}
		if (node.getValue() != null && !node.getValue().isEmpty()) {
			e.appendChild(doc.createTextNode(node.getValue()));
		}
		for (Node c : node.getChildren()) {
			e.appendChild(toElement(doc, c));
		}
		return e;
	}

	private static Configuration toConfiguration(Document doc) {
		return new Configuration(toNode(doc.getDocumentElement()));
	}

	private static Node toNode(Element e) {
		Node node = new Node(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			org.w3c.dom.Node a = attrs.item(i);
			node.getAttributes().addAttribute(a.getNodeName(), a.getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			org.w3c.dom.Node c = list.item(i);
			if (c instanceof Element) {
				node.getChildren().add(toNode((Element) c));
			} else if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE
					|| c.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
				text.append(c.getNodeValue());
			}
		}
		node.setValue(text.toString().trim());
		return node;
	}
}
