package com.velvora.osf.tool;

import com.velvora.are.ARE;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds settings files by path.
 * <p>
 * A path is first expanded: each <code>${NAME}</code> is replaced by the ARE property NAME (a
 * system property NAME overrides it; left as written when neither is set). Then:
 * <ul>
 * <li><code>classpath:</code>prefix: the rest is looked up on the classpath only (a leading '/'
 * is dropped), e.g. <code>${CONFDIR}/osfconfig/osf.xml</code> with the default CONFDIR
 * <code>classpath:</code> is the classpath resource <code>osfconfig/osf.xml</code>;</li>
 * <li><code>file:</code>prefix: the rest is a file system path only;</li>
 * <li>any other path is tried, in this order, as a file system path (absolute, or relative to the
 * working folder), then, for a path starting with <code>/WEB-INF/</code>, under the web
 * application's root folder, then as a classpath resource (a leading '/' dropped). So
 * <code>/etc/osfclients.xml</code> is the file /etc/osfclients.xml if it exists, else the
 * classpath resource etc/osfclients.xml.</li>
 * </ul>
 * The web application's root is not taken from the servlet context (a static class has none):
 * it is the folder above <code>WEB-INF</code> in the location this class or the context class
 * loader's classes were loaded from (<code>.../WEB-INF/lib/*.jar</code> or
 * <code>.../WEB-INF/classes/</code>), which is where a servlet container unpacks a web
 * application. When the classes do not come from a WEB-INF folder (tests, a plain JVM), a
 * <code>/WEB-INF/</code> path is looked up only as a file and on the classpath.
 * <p>
 * Classpath lookups use the class loader of the class given, else the thread's context class
 * loader, else this class's loader; names are always taken from the classpath root.
 */
public final class ResourceLoader {

	private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final String CLASSPATH = "classpath:";
	private static final String FILE = "file:";
	private static final String WEB_INF = "/WEB-INF/";

	private ResourceLoader() {
	}

	/**
	 * Opens the first resource found for the path (see the class comment), or returns null when
	 * there is none.
	 */
	public static InputStream getAsStream(String path) {
		return getAsStream(path, null);
	}

	/**
	 * Same as {@link #getAsStream(String)}, looking on the classpath with ref's class loader
	 * (ref may be null).
	 */
	public static InputStream getAsStream(String path, Class<?> ref) {
		for (URL url : candidates(path, ref)) {
			try {
				return url.openStream();
			} catch (IOException e) {
				ARE.getLog(ResourceLoader.class).warn("Can not open " + url, e);
			}
		}
		return null;
	}

	/**
	 * Every resource whose path matches the pattern: the pattern is resolved like a path (see the
	 * class comment), and its file name part may hold '*' (any characters), e.g.
	 * <code>conf/osf_*.xml</code>; folders are taken literally. All matches are returned: files
	 * first, then classpath resources from every folder and jar that has the folder, each group
	 * sorted, each URL once (a pattern without a folder lists the classpath root of folders only,
	 * not of jars). A null or blank pattern, or no match, gives an empty list.
	 */
	public static List<URL> findAsUrls(String pattern, Class<?> base) {
		Map<String, URL> found = new LinkedHashMap<String, URL>();
		if (pattern == null || pattern.trim().isEmpty()) {
			return new ArrayList<URL>();
		}
		String p = expand(pattern.trim());
		String mode = p.startsWith(CLASSPATH) ? CLASSPATH : p.startsWith(FILE) ? FILE : "";
		p = p.substring(mode.length());
		int slash = p.lastIndexOf('/');
		String folder = p.substring(0, slash + 1);
		Pattern name = Pattern.compile(Pattern.quote(p.substring(slash + 1)).replace("*", "\\E.*\\Q"));
		if (!mode.equals(CLASSPATH)) {
			listFolder(new File(folder.isEmpty() ? "." : folder), name, found);
		}
		if (mode.isEmpty()) {
			File webRoot = folder.startsWith(WEB_INF) ? webRoot() : null;
			if (webRoot != null) {
				listFolder(new File(webRoot, folder), name, found);
			}
		}
		if (!mode.equals(FILE)) {
			listClasspath(loader(base), folder, name, found);
		}
		return new ArrayList<URL>(found.values());
	}

	/**
	 * Opens every resource {@link #findAsUrls(String, Class)} finds for the pattern; the caller
	 * closes them. A resource that can not be opened is logged and left out.
	 */
	public static List<InputStream> findAsStreams(String pattern, Class<?> base) {
		List<InputStream> result = new ArrayList<InputStream>();
		for (URL url : findAsUrls(pattern, base)) {
			try {
				result.add(url.openStream());
			} catch (IOException e) {
				ARE.getLog(ResourceLoader.class).warn("Can not open " + url, e);
			}
		}
		return result;
	}

	/** The existing resources a single path can mean, in the order they are tried. */
	private static List<URL> candidates(String path, Class<?> ref) {
		List<URL> result = new ArrayList<URL>();
		if (path == null || path.trim().isEmpty()) {
			return result;
		}
		String p = expand(path.trim());
		try {
			if (p.startsWith(CLASSPATH)) {
				addResource(loader(ref), p.substring(CLASSPATH.length()), result);
			} else if (p.startsWith(FILE)) {
				addFile(new File(p.substring(FILE.length())), result);
			} else {
				addFile(new File(p), result);
				File webRoot = p.startsWith(WEB_INF) ? webRoot() : null;
				if (webRoot != null) {
					addFile(new File(webRoot, p), result);
				}
				addResource(loader(ref), p, result);
			}
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(path, e);
		}
		return result;
	}

	private static void addFile(File f, List<URL> result) throws MalformedURLException {
		if (f.isFile()) {
			result.add(f.toURI().toURL());
		}
	}

	private static void addResource(ClassLoader cl, String name, List<URL> result) {
		URL url = cl.getResource(name.startsWith("/") ? name.substring(1) : name);
		if (url != null) {
			result.add(url);
		}
	}

	/** Replaces ${NAME} by the ARE property (which a system property overrides), else leaves it. */
	private static String expand(String s) {
		Matcher m = VAR.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = ARE.getProperty(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static ClassLoader loader(Class<?> ref) {
		ClassLoader cl = ref == null ? null : ref.getClassLoader();
		if (cl == null) {
			cl = Thread.currentThread().getContextClassLoader();
		}
		return cl == null ? ResourceLoader.class.getClassLoader() : cl;
	}

	/** The folder above WEB-INF in the location of this class or of the context loader's classes, or null. */
	private static File webRoot() {
		List<URL> places = new ArrayList<URL>();
		if (ResourceLoader.class.getProtectionDomain().getCodeSource() != null) {
			places.add(ResourceLoader.class.getProtectionDomain().getCodeSource().getLocation());
		}
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null && cl.getResource("") != null) {
			places.add(cl.getResource(""));
		}
		for (URL url : places) {
			if (url != null && "file".equals(url.getProtocol())) {
				String path = toFile(url).getPath().replace(File.separatorChar, '/') + "/";
				int i = path.indexOf(WEB_INF);
				if (i >= 0) {
					return new File(path.substring(0, i));
				}
			}
		}
		return null;
	}

	private static void listFolder(File dir, Pattern name, Map<String, URL> found) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isFile() && name.matcher(f.getName()).matches()) {
				try {
					URL u = f.toURI().toURL();
					found.put(u.toString(), u);
				} catch (MalformedURLException e) {
					throw new IllegalArgumentException(f.toString(), e);
				}
			}
		}
	}

	/** Matching files directly inside the classpath folder, from every folder and jar having it. */
	private static void listClasspath(ClassLoader cl, String folder, Pattern name, Map<String, URL> found) {
		String dir = folder.startsWith("/") ? folder.substring(1) : folder;
		TreeMap<String, URL> sorted = new TreeMap<String, URL>();
		try {
			Enumeration<URL> places = cl.getResources(dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir);
			while (places.hasMoreElements()) {
				URL place = places.nextElement();
				if ("file".equals(place.getProtocol())) {
					listFolder(toFile(place), name, sorted);
				} else if ("jar".equals(place.getProtocol())) {
					URLConnection con = place.openConnection();
					con.setUseCaches(false);
					JarFile jar = ((JarURLConnection) con).getJarFile();
					try {
						String base = place.toString();
						base = base.substring(0, base.indexOf("!/") + 2);
						Enumeration<JarEntry> entries = jar.entries();
						while (entries.hasMoreElements()) {
							String entry = entries.nextElement().getName();
							if (entry.startsWith(dir) && entry.indexOf('/', dir.length()) < 0
									&& name.matcher(entry.substring(dir.length())).matches()) {
								URL u = new URL(base + entry);
								sorted.put(u.toString(), u);
							}
						}
					} finally {
						jar.close();
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		found.putAll(sorted);
	}

	private static File toFile(URL url) {
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(url.toString(), e);
		}
	}
}
