/*
 * Stand-in for the vendor runtime's configuration source: something a Configuration can be
 * loaded from, plus the lookup of a group's XML files on the classpath.
 *
 * Naming rule of listUrlSources(group): every classpath resource named <group>/<group>_*.xml,
 * that is, a file whose name starts with "<group>_" and ends with ".xml", directly inside the
 * folder <group>/ at the root of any classpath entry, folder or jar (for "osf":
 * osf/osf_inner_service.xml, osf/osf_als.xml, ...). Each one is returned as
 * UrlSource("classpath", url), sorted by URL text, each URL once. The folder is found with
 * ClassLoader.getResources(group) on the thread's context class loader, so a jar needs the
 * folder's own entry ("osf/"), which jar tools write by default.
 */
package com.velvora.are.util.conf;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.velvora.are.util.conf.source.UrlSource;

public abstract class ConfigurationSource {

	public abstract Configuration load() throws Exception;

	public static List<ConfigurationSource> listUrlSources(String group) throws Exception {
		String folder = group + "/";
		String prefix = group + "_";
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = ConfigurationSource.class.getClassLoader();
		}
		TreeMap<String, URL> found = new TreeMap<String, URL>();
		Enumeration<URL> dirs = cl.getResources(group);
		while (dirs.hasMoreElements()) {
			URL dir = dirs.nextElement();
			if ("file".equals(dir.getProtocol())) {
				File[] files = new File(URLDecoder.decode(dir.getPath(), "UTF-8")).listFiles();
				if (files == null) {
					continue;
				}
				for (File f : files) {
					if (f.isFile() && f.getName().startsWith(prefix) && f.getName().endsWith(".xml")) {
						URL u = f.toURI().toURL();
						found.put(u.toString(), u);
					}
				}
			} else if ("jar".equals(dir.getProtocol())) {
				URLConnection con = dir.openConnection();
				con.setUseCaches(false);
				JarFile jar = ((JarURLConnection) con).getJarFile();
				try {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (name.startsWith(folder) && name.indexOf('/', folder.length()) < 0
								&& name.startsWith(prefix, folder.length()) && name.endsWith(".xml")) {
							String s = dir.toString();
							URL u = new URL(s.substring(0, s.indexOf("!/") + 2) + name);
							found.put(u.toString(), u);
						}
					}
				} finally {
					jar.close();
				}
			}
		}
		List<ConfigurationSource> result = new ArrayList<ConfigurationSource>();
		for (URL u : found.values()) {
			result.add(new UrlSource("classpath", u));
		}
		return result;
	}
}
