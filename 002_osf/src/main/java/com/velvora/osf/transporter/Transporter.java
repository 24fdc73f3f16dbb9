package com.velvora.osf.transporter;

/**
 * A named way of sending messages, configured in a named-transporters XML file (built by
 * {@link com.velvora.osf.tool.Tools#buildListFromXml(java.io.InputStream)}) and looked up by
 * name from a server model or a client.
 */
public interface Transporter {

	/** The name the transporter is looked up by. */
	String getName();

	/** Releases what the transporter holds; called when its owner closes. */
	void close();
}
