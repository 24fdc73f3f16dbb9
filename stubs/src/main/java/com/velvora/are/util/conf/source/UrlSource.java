/*
 * Stand-in for the vendor runtime's URL configuration source: a Configuration read from the XML
 * document at a URL (file:, jar:, ...). The type names where the URL came from ("classpath").
 */
package com.velvora.are.util.conf.source;

import java.io.InputStream;
import java.net.URL;

import com.velvora.are.util.conf.Configuration;
import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.are.util.conf.XMLFileLoader;

public class UrlSource extends ConfigurationSource {

	private final String type;
	private final URL url;

	public UrlSource(String type, URL url) {
		this.type = type;
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	@Override
	public Configuration load() throws Exception {
		InputStream in = url.openStream();
		try {
			return new XMLFileLoader().loadConfiguration(in);
		} finally {
			in.close();
		}
	}

	@Override
	public String toString() {
		return type + ":" + url;
	}
}
