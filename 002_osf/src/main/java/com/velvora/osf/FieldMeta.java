/*
 * Describes one field of a service message as a tree of FieldMeta nodes and turns that tree into
 * prototype elements for two JSON libraries. The type string drives everything: it is sorted into
 * primitive, primitive array, object or object array by its "obj" prefix and "[]" suffix, and is
 * mapped to an element type code. buildJsonElement and buildJSONElement walk the children
 * recursively, so a parent's prototype holds one element per child in list order. Attributes other
 * than name, label, type and length live in a lazily created map reached through setAttribute and
 * getAttribute.
 */
package com.velvora.osf;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.are.util.json.JSONElement;
import com.velvora.are.util.json.JSONObject;
import com.velvora.osf.message.OsfJsonArray;
import com.velvora.osf.message.OsfJsonObject;
import com.velvora.osf.message.StrictJSONArray;
import com.velvora.osf.message.StrictJSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 域字段元数据<br>
 * 构建JSONElement和JsonElement的适应器
 */
public class FieldMeta implements Serializable {
	private static final long serialVersionUID = 7777820980130764591L;
	private String name;
	private String label;
	private String type;
	// 原始Type类型，一般用于保留字段日期类型
	private String originalType; 
	private String length;
	/**
	 * Stays null until it is set or until addChild or addChildren creates it; hasChildren treats
	 * null and empty alike.
	 */
	private List<FieldMeta> children;

	/**
	 * Holds every attribute other than the four basic ones, in insertion order, and is created on
	 * first use by attributes().
	 */
	private Map<String, String> _attributes = null;

	public FieldMeta() {
		super();
	}

	public FieldMeta(String name, String label, String type, String length, List<FieldMeta> children) {
		super();
		this.name = name;
		this.label = label;
		this.type = type;
		this.length = length;
		this.children = children;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public List<FieldMeta> getChildren() {
		return children;
	}

	public void setChildren(List<FieldMeta> children) {
		this.children = children;
	}

	public boolean hasChildren() {
		return children != null && children.size() > 0;
	}

	/**
	 * The "obj" prefix test ignores case but the "[]" suffix test does not: "String" is primitive,
	 * "int[]" a primitive array, "Object" an object and "obj[]" an object array. A null type fails
	 * all four tests.
	 */
	public boolean isPrimitive() {
		return type != null && !type.toLowerCase().startsWith("obj") && !type.endsWith("[]");
	}

	public boolean isPrimitiveArray() {
		return type != null && !type.toLowerCase().startsWith("obj") && type.endsWith("[]");
	}

	/**
	 * A type of json, in any case, also counts as an object here.
	 */
	public boolean isObject() {
		return type != null && ((type.toLowerCase().startsWith("obj") && !type.endsWith("[]")) || type.toLowerCase().equalsIgnoreCase("json"));
	}

	public boolean isJson() {
		return type != null && type.toLowerCase().equalsIgnoreCase("json");
	}

	public boolean isObjectArray() {
		return type != null && type.toLowerCase().startsWith("obj") && type.endsWith("[]");
	}

	public String getTypeWithoutArray() {
		if (type == null)
			return null;
		// Strips exactly one trailing "[]", so "int[]" becomes "int".
		return type.endsWith("[]") ? type.substring(0, type.length() - 2) : type;
	}

	/**
	 * 返回JsonElement的元素类型
	 * 
	 * @return 0字符串、1数字、2布尔、3未配置类型、4对象
	 */
	public byte getJsonElementType() {
		// Matching runs on the lower-cased type without its array suffix, in this order: a str
		// prefix or date gives 0, a bool prefix 2, an obj prefix or json 4, and a listed numeric
		// name 1. For example "Long[]" becomes "long" and gives 1, while an unlisted name such as
		// "decimal" logs a warning and falls back to 0.
		if (type == null) {
			return 3;
		}
		String typeName = getTypeWithoutArray();
		if (typeName.toLowerCase().startsWith("str") || typeName.toLowerCase().equals("date"))
			return 0;
		else if (typeName.toLowerCase().startsWith("bool")) {
			return 2;
		} else if (typeName.toLowerCase().startsWith("obj") || typeName.toLowerCase().equalsIgnoreCase("json")) {
			return 4;
		} else if (Arrays.asList("int", "integer", "long", "number", "double", "float").contains(typeName.toLowerCase())) {
			return 1;
		}
		ARE.getLog(getClass()).warn("字段" + getName() + "的type配置未识别：【" + type + "】");
		return 0;
	}
	/**
	 * 返回JSONElement的元素类型
	 * @return 0字符串、1数字、2布尔、3未配置类型、4对象
	 */
	public byte getJSONElementType() {
		// Follows the same order as getJsonElementType except that json is not mapped to 4, so a
		// json type reaches the warning and yields 0.
		if (type == null) {
			return 3;
		}
		String typeName = getTypeWithoutArray();
		if (typeName.toLowerCase().startsWith("str") || typeName.toLowerCase().equals("date"))
			return 0;
		else if (typeName.toLowerCase().startsWith("bool")) {
			return 2;
		} else if (typeName.toLowerCase().startsWith("obj")  ) {
			return 4;
		} else if (Arrays.asList("int", "integer", "long", "number", "double", "float").contains(typeName.toLowerCase())) {
			return 1;
		}
		ARE.getLog(getClass()).warn("字段" + getName() + "的type配置未识别：【" + type + "】");
		return 0;
	}

	/**
	 * Builds a prefixed schema type name, and a null prefix becomes "xsd". With dateTypeEnabled
	 * and a date originalType the result is "xsd:dateTime", "Number" gives "xsd:double", and any
	 * other name is lower-cased, so "String[]" gives "xsd:string". A non-primitive type only logs
	 * a warning and still gets a name.
	 */
	public String getWSType(String tns, boolean dateTypeEnabled) {
		if (tns == null)
			tns = "xsd";
		if (!isPrimitive() && !isPrimitiveArray()) {
			ARE.getLog(getClass()).warn("编程未预料：getWSType不是基本类型");
		}
		String result = "";
		String typename = getTypeWithoutArray();
		if (dateTypeEnabled && isDate()) {
			result = "dateTime";
		} else if ("number".equalsIgnoreCase(typename)) {
			result = "double";
		} else {
			result = typename.toLowerCase();
		}
		return tns + ":" + result;
	}

	public boolean isDate() {
		return originalType != null && originalType.toLowerCase().startsWith("date");
	}

	public boolean isArray() {
		return type != null && type.endsWith("[]");
	}

	public void addChild(FieldMeta child) {
		if (this.children == null)
			this.children = new ArrayList<FieldMeta>();
		this.children.add(child);
	}
	public void addChildren(List<FieldMeta> newChildren) {
		if (this.children == null)
			this.children = new ArrayList<FieldMeta>();
		this.children.addAll(newChildren);
	}

	public String toString() {
		return this.name + "_" + this.type;
	}

	/**
	 * 生成JsonElement
	 * 
	 * @return JsonElement
	 */
	public JsonElement buildJsonElement(boolean fieldTypeStrict) {
		// The code is computed once up front but used only by the two primitive branches.
		byte elementType = getJsonElementType();
		if (isPrimitive()) {
			return new JsonElement(getName(), elementType);
		} else if (isPrimitiveArray()) {
			JsonElement je = JsonElement.valueOf(getName(), OsfJsonArray.createArray(elementType));
			return je;
		}
		// Object and object-array fields share this prototype, filled with one element per child
		// built recursively with the same strictness flag.
		JsonObject prototype = Json.createObject();

		if (hasChildren()) {
			for (FieldMeta child : getChildren()) {
				prototype.putElement(child.buildJsonElement(fieldTypeStrict));
			}
		}
		if (isObject()) {
			// The object wrapper also receives this FieldMeta, and both wrappers take the
			// strictness flag, so every nested level uses the same setting.
			OsfJsonObject strictObj = OsfJsonObject.createObject(prototype, this);
			strictObj.setFieldTypeStrictMatch(fieldTypeStrict);
			JsonElement je = JsonElement.valueOf(getName(), strictObj);
			return je;
		} else if (isObjectArray()) {
			OsfJsonArray array = OsfJsonArray.createArray(prototype, this);
			array.setFieldTypeStrictMatch(fieldTypeStrict);
			JsonElement je = JsonElement.valueOf(getName(), array);
			return je;
		}
		ARE.getLog(getClass()).warn("NOWAY!");
		return null;
	}
	/**
	 * 生成JSONElement
	 * 
	 * @return JSONElement
	 */
	public JSONElement buildJSONElement(boolean fieldTypeStrict) {
		// The try covers the whole build, so an AREException names the innermost failing field;
		// the resulting RuntimeException passes unchanged through the outer levels, which catch
		// only AREException.
		try {
			byte elementType = getJSONElementType();
			if (isPrimitive()) {
				return new JSONElement(getName(), elementType);
			} else if (isPrimitiveArray()) {
				JSONElement je = JSONElement.valueOf(getName(), StrictJSONArray.createArray(elementType));
				return je;
			}
			JSONObject prototype = JSONObject.createObject();
			
			if (hasChildren()) {
				for (FieldMeta child : getChildren()) {
					prototype.add(child.buildJSONElement(fieldTypeStrict));
				}
			} else {
				// A childless object or object array logs a warning unless its name is one of the
				// listed container names.
				if (Arrays.asList("reqBody", "resBody", "exAppHead", "exSysHead").contains(getName())) {
					// 这些容器字段没有子字段时不告警
				} else {
					ARE.getLog(getClass()).warn(getName() + "没有子字段");
				}
			}
			if (isObject()) {
				StrictJSONObject strictObj = StrictJSONObject.createObject(prototype);
				strictObj.setFieldTypeStrictMatch(fieldTypeStrict);
				JSONElement je = JSONElement.valueOf(getName(), strictObj);
				return je;
			} else if (isObjectArray()) {
				StrictJSONArray array = StrictJSONArray.createArray(prototype);
				array.setFieldTypeStrictMatch(fieldTypeStrict);
				JSONElement je = JSONElement.valueOf(getName(), array);
				return je;
			}
			ARE.getLog(getClass()).warn("NOWAY!");
			return null;
		} catch (AREException e) {
			throw new RuntimeException("字段无法生成JSONElement：" + getName(), e);
		}
	}

	public boolean containsChild(String childName) {
		return this.getChild(childName) != null;
	}
	public FieldMeta getChild(String childName) {
		if (this.children != null && childName != null) {
			for (FieldMeta fm : this.children) {
				if (childName.equals(fm.getName()))
					return fm;
			}
		}
		return null;
	}
	/**
	 * Walks the path one name at a time from this node. An empty path returns this node, and any
	 * missing name returns null, so {"reqBody","custNo"} needs both levels to exist.
	 */
	public FieldMeta findChild(String[] path) {
		FieldMeta node = this;
		for (String childName : path) {
			node = node.getChild(childName);
			if (node == null) break;
		}
		return node;
	}
	/**
	 * The four basic names write their fields and never enter the attribute map; any other name
	 * overwrites its earlier map entry.
	 */
	public void setAttribute(String attributeName, String value) {
		if ("name".equals(attributeName)) {
			this.name = value;
		} else if ("type".equals(attributeName)) {
			this.type = value;
		} else if ("label".equals(attributeName)) {
			this.label = value;
		} else if ("length".equals(attributeName)) {
			this.length = value;
		} else {
			attributes().put(attributeName, value);
		}
	}
	private Map<String, String> attributes() {
		if (_attributes == null)
			_attributes = new LinkedHashMap<String, String>();
		return _attributes;
	}
	public String getAttribute(String attributeName) {
		if ("name".equals(attributeName)) {
			return this.name;
		} else if ("type".equals(attributeName)) {
			return this.type;
		} else if ("label".equals(attributeName)) {
			return this.label;
		} else if ("length".equals(attributeName)) {
			return this.length;
		} else {
			return attributes().get(attributeName);
		}
	}
	/**
	 * The default applies both when the attribute was never set and when it was set to null.
	 */
	public String getAttribute(String attributeName, String defaultValue) {
		String result = getAttribute(attributeName);
		if (result == null)
			result = defaultValue;
		return result;
	}
	public boolean containsAttribute(String attributeName) {
		return getAttribute(attributeName) != null;
	}
	public String getOriginalType() {
		return originalType == null ? type : originalType;
	}
	public void setOriginalType(String originalType) {
		this.originalType = originalType;
	}
	/**
	 * Converts text by the Json type code: 1 gives DataElement's double, 2 its boolean and 0 the
	 * original string, so "int" with "12" yields a Double. Code 4 returns null, and so does a
	 * non-primitive field, after a warning.
	 */
	public Object tryToPrimitive(String value) {
		if (isPrimitive()) {
			DataElement de = DataElement.valueOf(value);
			byte t = getJsonElementType();
			if (t == 1) {
				return de.getDouble();
			} else if (t == 2) {
				return de.getBoolean();
			} else if (t == 0) {
				return value;
			} else {
				return null;
			}
		} else {
			ARE.getLog(getClass()).warn("不是基本类型不应该调用tryToPrimitive");
		}
		return null;
	}
	/**
	 * With includeBasic the four basic names come first even if their fields are null, followed by
	 * the other attributes in insertion order. The call creates the attribute map if it is absent.
	 */
	public List<String> getAttributeNames(boolean includeBasic) {
		List<String> result = new ArrayList<String>();
		if (includeBasic) result.addAll(Arrays.asList("name", "label", "type", "length"));
		result.addAll(attributes().keySet());
		return result;
	}
}
