package com.velvora.osf.tool;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonArray;
import com.velvora.are.lang.json.JsonConverter;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.are.util.conf.Configuration;
import com.velvora.are.util.conf.Node;
import com.velvora.are.util.conf.XMLFileLoader;
import com.velvora.are.util.json.JSONElement;
import com.velvora.are.util.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Static helpers of the framework and its client.
 * <p>
 * Objects built from XML ({@link #buidObject(Node)}, {@link #buildListFromXml(InputStream)}):
 * the element's <code>className</code> attribute names the class, made with its no-argument
 * constructor. Every other attribute sets the bean property of the same name through its setter,
 * the text converted to the setter's type (String, numbers, boolean); attributes without such a
 * setter are ignored. A child element whose name is a List property (a getter returning a List,
 * e.g. OSFConfig.getServiceSources()) adds one object, built the same way, for each of its own
 * child elements; any other child element is ignored (such as <code>&lt;servers&gt;</code>,
 * which OSFManager reads itself). For example:
 *
 * <pre>
 * &lt;osf runMode="Production" okCode="0"&gt;
 *   &lt;serviceSources&gt;
 *     &lt;serviceSource className="com.velvora.osf.manager.XMLServiceSource" configFile="osf/services_*.xml"/&gt;
 *   &lt;/serviceSources&gt;
 * &lt;/osf&gt;
 * </pre>
 */
public final class Tools {

	private Tools() {
	}

	/** Parses the XML stream (read to its end, not closed) into a configuration tree. */
	public static Configuration getConfiguration(InputStream in) throws Exception {
		return new XMLFileLoader().loadConfiguration(in);
	}

	/** Builds the object the node describes (see the class comment). */
	public static Object buidObject(Node node) throws Exception {
		String className = node.getAttributes().getString("className");
		if (className == null) {
			throw new IllegalArgumentException("No className attribute in " + node);
		}
		Object bean = Class.forName(className).newInstance();
		Properties props = new Properties();
		for (DataElement a : node.getAttributes().getAttributes()) {
			if (!"className".equals(a.getName())) {
				props.setProperty(a.getName(), a.getString());
			}
		}
		ObjectX.setProperties(bean, props, false);
		for (Node child : node.getChildren()) {
			List<Object> list = listProperty(bean, child.getName());
			if (list != null) {
				for (Node item : child.getChildren()) {
					list.add(buidObject(item));
				}
			}
		}
		return bean;
	}

	/** The live List of the bean's property, a new one set through the setter when null, or null. */
	@SuppressWarnings("unchecked")
	private static List<Object> listProperty(Object bean, String name) throws Exception {
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method getter;
		try {
			getter = bean.getClass().getMethod("get" + suffix);
		} catch (NoSuchMethodException e) {
			return null;
		}
		if (!List.class.isAssignableFrom(getter.getReturnType())) {
			return null;
		}
		List<Object> list = (List<Object>) getter.invoke(bean);
		if (list == null) {
			list = new ArrayList<Object>();
			bean.getClass().getMethod("set" + suffix, getter.getReturnType()).invoke(bean, list);
		}
		return list;
	}

	/**
	 * One object per child element of the document's root, each built like buidObject, e.g.
	 * <code>&lt;transporters&gt;&lt;transporter className="..." name="..."/&gt;&lt;/transporters&gt;</code>.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> buildListFromXml(InputStream in) throws Exception {
		List<T> result = new ArrayList<T>();
		for (Node node : getConfiguration(in).getRootNode().getChildren()) {
			result.add((T) buidObject(node));
		}
		return result;
	}

	/**
	 * An instance of the class made with its public one-argument constructor whose parameter
	 * accepts argType (the most specific one when several do), given arg; else with its no-argument
	 * constructor.
	 */
	public static Object tryGetInstance(String className, Class<?> argType, Object arg) throws Exception {
		Class<?> c = Class.forName(className);
		Constructor<?> best = null;
		for (Constructor<?> ctor : c.getConstructors()) {
			Class<?>[] p = ctor.getParameterTypes();
			if (p.length == 1 && p[0].isAssignableFrom(argType)
					&& (best == null || best.getParameterTypes()[0].isAssignableFrom(p[0]))) {
				best = ctor;
			}
		}
		return best != null ? best.newInstance(arg) : c.newInstance();
	}

	/** Closes c when not null, ignoring any error. */
	public static void tryClose(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// ignored: the resource is given up either way
			}
		}
	}

	/**
	 * Copies each readable property of src (public getX()/isX()) to the writable property of dest
	 * with the same name (public setX accepting the value), nulls included; properties named in
	 * excluded, and those dest can not take, are skipped.
	 */
	public static void copyProperties(Object dest, Object src, String... excluded) throws Exception {
		List<String> skip = Arrays.asList(excluded);
		for (Method getter : src.getClass().getMethods()) {
			String n = getter.getName();
			int prefix = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
			if (prefix == 0 || n.length() == prefix || getter.getParameterTypes().length != 0
					|| Modifier.isStatic(getter.getModifiers()) || getter.getReturnType() == void.class
					|| n.equals("getClass")) {
				continue;
			}
			String suffix = n.substring(prefix);
			if (skip.contains(Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1))) {
				continue;
			}
			Method setter = null;
			for (Method m : dest.getClass().getMethods()) {
				if (m.getName().equals("set" + suffix) && m.getParameterTypes().length == 1
						&& !Modifier.isStatic(m.getModifiers())
						&& wrap(m.getParameterTypes()[0]).isAssignableFrom(wrap(getter.getReturnType()))) {
					setter = m;
					break;
				}
			}
			if (setter != null) {
				Object value = getter.invoke(src);
				if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
					setter.invoke(dest, value);
				}
			}
		}
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		}
		return c == int.class ? Integer.class : c == long.class ? Long.class : c == boolean.class ? Boolean.class
				: c == double.class ? Double.class : c == float.class ? Float.class : c == short.class ? Short.class
						: c == byte.class ? Byte.class : c == char.class ? Character.class : Void.class;
	}

	/**
	 * The version-1 form of a version-2 JSON object: objects become JSONObjects of type 0, arrays
	 * JSONObjects of type 1, at every level; each element keeps its name and type code. null gives
	 * null.
	 */
	public static JSONObject toJSONObject(JsonObject json) {
		if (json == null) {
			return null;
		}
		// a version-1 element converts a Json value (and all it holds) into JSONObjects
		JSONElement holder = new JSONElement(JsonElement.OBJECT);
		holder.setValue(json);
		return (JSONObject) holder.getValue();
	}

	/** The name of a JSON element type code, for messages. */
	public static String getJsonTypeName(byte type) {
		switch (type) {
		case 0:
			return "string";
		case 1:
			return "number";
		case 2:
			return "boolean";
		case 3:
			return "null";
		case 4:
			return "object";
		case 5:
			return "array";
		default:
			return "unknown(" + type + ")";
		}
	}

	/**
	 * The locale a text such as "zh_CN.UTF-8", "en_US" or "zh-CN" names (a ".charset" suffix is
	 * dropped); null for null or blank text.
	 */
	public static Locale getLocale(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		String t = s.trim();
		if (t.indexOf('.') >= 0) {
			t = t.substring(0, t.indexOf('.'));
		}
		String[] parts = t.split("[_-]", 3);
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}

	/** true when both are null or both are equal. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Keeps the factory's parsers from reading DOCTYPEs, external entities, DTDs and schemas;
	 * settings the parser does not know are skipped.
	 */
	public static void handleXeei(DocumentBuilderFactory f) {
		String[][] features = { { "http://apache.org/xml/features/disallow-doctype-decl", "true" },
				{ "http://xml.org/sax/features/external-general-entities", "false" },
				{ "http://xml.org/sax/features/external-parameter-entities", "false" },
				{ "http://apache.org/xml/features/nonvalidating/load-external-dtd", "false" } };
		for (String[] feature : features) {
			try {
				f.setFeature(feature[0], Boolean.parseBoolean(feature[1]));
			} catch (Exception e) {
				// not supported by this parser
			}
		}
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);
		for (String attribute : new String[] { XMLConstants.ACCESS_EXTERNAL_DTD, XMLConstants.ACCESS_EXTERNAL_SCHEMA }) {
			try {
				f.setAttribute(attribute, "");
			} catch (IllegalArgumentException e) {
				// not supported by this parser
			}
		}
	}

	/**
	 * Keeps the factory's transformers from reading external DTDs and stylesheets; settings it
	 * does not know are skipped.
	 */
	public static void handleXeei(TransformerFactory f) {
		for (String attribute : new String[] { XMLConstants.ACCESS_EXTERNAL_DTD, XMLConstants.ACCESS_EXTERNAL_STYLESHEET }) {
			try {
				f.setAttribute(attribute, "");
			} catch (IllegalArgumentException e) {
				// not supported by this transformer
			}
		}
	}

	/** Sets the node's attribute: an existing one gets the value, otherwise it is added. */
	public static void setAttribute(Node node, String name, String value) {
		node.getAttributes().addAttribute(name, value);
	}

	/** The elements as properties: name to text value. */
	public static Properties toJDKProperties(List<DataElement> elements) {
		Properties p = new Properties();
		for (DataElement e : elements) {
			p.setProperty(e.getName(), e.getString());
		}
		return p;
	}

	/** A request message whose body is the bean as JSON (its getters by property name). */
	public static ServiceMessage<?> javaBean2Message(Object bean) throws Exception {
		ServiceMessage<Object> message = new ServiceMessage<Object>();
		message.setBody(JsonConverter.convertToJson(bean));
		return message;
	}

	/**
	 * The message's body as an object of the given type: the message itself when the type takes
	 * it, the body Json when the type takes that, null for void or no body; otherwise a new
	 * instance whose setters get the body's fields of the same name (ignoring case), converted to
	 * the setter's type (text, numbers, boolean, dates, BigDecimal, nested beans, lists, arrays,
	 * maps). Fields without a setter are ignored.
	 */
	public static Object message2JavaBean(ServiceMessage<?> message, Class<?> type) throws Exception {
		if (type == void.class || type == Void.class) {
			return null;
		}
		if (type.isInstance(message)) {
			return message;
		}
		return fromJson(message.getBody(), type);
	}

	/** value (a JSON element value: text, number, boolean or Json) converted to type. */
	private static Object fromJson(Object value, Type type) throws Exception {
		Class<?> c = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
				: type instanceof Class ? (Class<?>) type : Object.class;
		if (value == null) {
			return null;
		}
		if (c.isInstance(value)) {
			return value;
		}
		if (c == String.class) {
			return value instanceof Json ? value.toString() : String.valueOf(value);
		}
		if (c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class) {
			return fromText(String.valueOf(value), wrap(c));
		}
		if (c == Date.class) {
			return StringX.parseDate(String.valueOf(value));
		}
		if (value instanceof JsonArray) {
			List<JsonElement> items = ((JsonArray) value).elementList();
			if (c.isArray()) {
				Object array = Array.newInstance(c.getComponentType(), items.size());
				for (int i = 0; i < items.size(); i++) {
					Array.set(array, i, fromJson(items.get(i).getValue(), c.getComponentType()));
				}
				return array;
			}
			Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
					: Object.class;
			Collection<Object> list = c.isAssignableFrom(ArrayList.class) ? new ArrayList<Object>()
					: c.isAssignableFrom(LinkedHashSet.class) ? new LinkedHashSet<Object>() : null;
			if (list == null) {
				throw new IllegalArgumentException("Can not make a " + c.getName() + " from a JSON array");
			}
			for (JsonElement e : items) {
				list.add(fromJson(e.getValue(), itemType));
			}
			return list;
		}
		if (value instanceof JsonObject) {
			JsonObject json = (JsonObject) value;
			if (c.isAssignableFrom(LinkedHashMap.class)) {
				Type valueType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1]
						: Object.class;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (JsonElement e : json.elementList()) {
					map.put(e.getName(), fromJson(e.getValue(), valueType));
				}
				return map;
			}
			Object bean = c.newInstance();
			for (Method m : c.getMethods()) {
				if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterTypes().length == 1
						&& !Modifier.isStatic(m.getModifiers())) {
					JsonElement e = json.getElement(m.getName().substring(3));
					Object v = e == null ? null : fromJson(e.getValue(), m.getGenericParameterTypes()[0]);
					if (v != null) {
						m.invoke(bean, v);
					}
				}
			}
			return bean;
		}
		throw new IllegalArgumentException("Can not make a " + c.getName() + " from " + value);
	}

	private static Object fromText(String s, Class<?> c) {
		DataElement d = DataElement.valueOf(s);
		if (c == Integer.class) {
			return d.getInt();
		} else if (c == Long.class) {
			return d.getLong();
		} else if (c == Double.class) {
			return d.getDouble();
		} else if (c == Float.class) {
			return (float) d.getDouble();
		} else if (c == Short.class) {
			return (short) d.getInt();
		} else if (c == Byte.class) {
			return (byte) d.getInt();
		} else if (c == Boolean.class) {
			return d.getBoolean();
		} else if (c == Character.class) {
			return s.isEmpty() ? null : s.charAt(0);
		} else if (c == BigDecimal.class) {
			return new BigDecimal(s.trim());
		}
		throw new IllegalArgumentException("Can not make a " + c.getName() + " from " + s);
	}
}
