/*
 * Builds a JSON object whose field names and types are fixed by a prototype copied at
 * construction. The add, remove, clear and append overrides do nothing, except
 * appendElement(String,Object). Values enter through setValue from a JSONObject or a BizObject,
 * matched to the fixed fields by name. Each match goes through setElement2JsonElement, which
 * dispatches on the source kind: DataElements are read by their own type code, while JSONElements
 * are checked with acceptType. Nested objects are filled recursively, and arrays grow through
 * StrictJSONArray.appendNewElement. The fieldTypeStrictMatch flag, or the OSF configuration when
 * the flag is null, decides whether simple-type mismatches throw NumberFormatException or are
 * converted.
 */
package com.velvora.osf.message;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DateX;
import com.velvora.are.lang.Element;
import com.velvora.are.lang.StringX;
import com.velvora.are.util.json.JSONElement;
import com.velvora.are.util.json.JSONObject;
import com.velvora.osf.OsfFieldObject;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.tool.Tools;

import java.util.Date;

/**
 * 
 * 结构、类型约束JSONObject<br>
 * 继承自普通JSONObject，但功能受限：<br>
 * a)禁用添加、删除和清除元素：只能由外部初始化（Prototype方式或包含一个子StrictJSONObject、StrictJSONArray）<br>
 * b)JSON元素类型获取方式更改（部分优化JSON类型对应的Object类型）
 * 
 */
public class StrictJSONObject extends JSONObject implements OsfFieldObject, Cloneable {

	private static final long serialVersionUID = 1L;

	// 该字段类型是否严格匹配，如果严格匹配，就要求赋值的时候类型一致，否则不一致也会强转数据类型
	// 该属性可以从OSFConfig继承
	private Boolean fieldTypeStrictMatch;

	/**
	 * 通过提供一个原型OBJECT构造一个具备类型约束的JSONObject
	 * 
	 * @param prototype
	 *            原型为空时构造空对象，可以不带属性
	 */
	private StrictJSONObject(JSONObject prototype){

		// 0: 对象
		super(0);
		// A null prototype gives an object with no fields, which then ignores every setValue.
		if (prototype != null) {
			for (JSONElement e : prototype.getElementTable()) {
				byte type = e.getType();
				JSONElement copy = new JSONElement(e.getName(), type);
				switch (type) {
				case 4: {
					Object obj = e.getValue();
					// Nested objects are rebuilt as StrictJSONObject so they also fix their
					// fields. Only a strict source passes its strictness flag on; otherwise the
					// child's flag stays null and follows the configuration.
					if (obj instanceof StrictJSONObject) {
						// 保留严格匹配的属性类型
						StrictJSONObject strictJSONObject = new StrictJSONObject((JSONObject) e.getValue());
						strictJSONObject.fieldTypeStrictMatch = ((StrictJSONObject) obj).fieldTypeStrictMatch;
						copy.setValue(strictJSONObject);
					} else {
						copy.setValue(new StrictJSONObject((JSONObject) obj));
					}
				}
					break;
				case 5: {
					Object arrayValue = e.getValue();
					// Only StrictJSONArray values are cloned, which gives an empty array with the
					// same element rule. Any other array value is not set on the copy.
					if (arrayValue instanceof StrictJSONArray) {
						StrictJSONArray array = ((StrictJSONArray) arrayValue).clone();
						copy.setValue(array);
					}
				}
					break;
				default:
					// Simple values are copied as defaults, so a new object starts with the
					// prototype's values until setValue overwrites them.
					copy.setValue(e.getValue());
					break;
				}
				// Calls the parent add directly, because this class's own add is an empty
				// override.
				super.add(copy);
			}
		}

	}

	/**
	 * 已禁用方法
	 */
	public JSONObject appendElement(boolean value) {
		return this;
	}

	/**
	 * 已禁用方法
	 */
	public JSONObject appendElement(DataElement de) {
		return this;
	}

	/**
	 * 已禁用方法
	 */
	public JSONObject appendElement(double value) {
		return this;
	}

	/**
	 * 已禁用方法
	 */
	public JSONObject appendElement(JSONElement e) {
		return this;
	}

	/**
	 * 已禁用方法
	 */
	public JSONObject appendElement(int value) {
		return this;
	}

	/**
	 * 已禁用方法
	 */
	public JSONObject appendElement(JSONObject obj) {
		return this;
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public JSONObject appendElement(Object obj) {
		return this;
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public JSONObject appendElement(String name, boolean value) {
		return this;
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public JSONObject appendElement(String name, double value) {
		return this;
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public JSONObject appendElement(String name, int value) {
		return this;
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public JSONObject appendElement(String name, JSONObject obj) {
		return this;
	}

	/**
	 * 调用父类appendElement(String,Object)
	 * 
	 */
	public JSONObject appendElement(String name, Object obj) {
		// The only append still open; it goes to the parent, so it can add a field that is not in
		// the prototype.
		return super.appendElement(name, obj);
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public JSONObject appendElement(String name, String value) {
		return this;
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public JSONObject appendElement(String value) {
		return this;
	}
	
	/**
	 * 已禁用方法
	 * 
	 */
	public JSONObject appendNullElement(String name){
		return this;
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public void add(JSONElement element) {
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public void add(int idx, JSONElement element) {
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public void clear() {
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public void remove(int index) {
	}

	/**
	 * 已禁用方法
	 * 
	 */
	public void remove(String key) {
	}

	/**
	 * 将外部JSONObject值赋值给当前对象，遍历约束对象的所有元素<br>
	 * 如果值对象元素和约束对象元素同名，且元素类型允许，覆盖值，否则忽略该元素。<br>
	 * 
	 * @param obj
	 *            被赋值的对象，为空时不做处理
	 */
	public void setValue(JSONObject obj) {

		if (obj == null || obj.size() == 0) {
			// 值对象为空时不做处理
		} else {

			// Loops over the smaller side and looks names up in the larger one. For example, a
			// 3-field prototype and a 10-field value do 3 lookups into the value, while a 10-field
			// prototype and a 3-field value do 3 lookups into this object. Either way, only names
			// present on both sides are assigned.
			if (this.size() <= obj.size()) {
				// 如果元素个数少，遍历约束元素赋值
				for (int i = 0; i < this.size(); i++) {
					JSONElement element = this.get(i);
					Element otherElement = obj.getElementByName(element.getName(), true);
					if (otherElement != null) {
						setElement2JsonElement(element, otherElement);
					}
				}
			} else {
				// 如果元素个数多，遍历值元素，忽略非JSONElement和DataElement，赋值
				for (int i = 0; i < obj.size(); i++) {
					Element otherElement = obj.get(i);
					// Elements of other kinds are skipped here; in the first branch they reach
					// setElement2JsonElement and are only logged.
					if (otherElement instanceof JSONElement || otherElement instanceof DataElement) {
						JSONElement element = this.getElementByName(otherElement.getName(), true);
						if (element != null) {
							setElement2JsonElement(element, otherElement);
						}
					}
				}
			}
		}
	}

	/**
	 * BizObject的值对象，遍历约束对象的所有元素<br>
	 * 
	 * @param obj
	 *            空时不做处理
	 */
	public void setValue(BizObject obj) {
		if (obj == null || obj.getAttributeNumber() == 0) {
			// 值对象为空时不做处理
		} else {

			if (this.size() <= obj.getAttributeNumber()) {
				// 如果元素个数少，遍历约束元素赋值
				for (int i = 0; i < this.size(); i++) {
					JSONElement element = this.get(i);
					try {
						// A field that getAttribute cannot resolve throws JBOException and is
						// skipped; the remaining fields are still assigned.
						Element otherElement = obj.getAttribute(element.getName());
						setElement2JsonElement(element, otherElement);
					} catch (JBOException e) {
						// 取不到属性时忽略该元素
					}
				}
			} else {
				// 如果元素个数多，遍历值对象属性赋值
				DataElement[] attrs = obj.getAttributes();
				for (int i = 0; i < attrs.length; i++) {
					JSONElement element = this.getElementByName(attrs[i].getName(), true);
					if (element != null) {
						setElement2JsonElement(element, attrs[i]);
					}
				}
			}
		}
	}

	private void setElement2JsonElement(JSONElement jsonElement, Element otherElement) {
		if (jsonElement == null || otherElement == null)
			return;
		// DataElement sources come from BizObject attributes or from DataElement entries in a
		// JSONObject; JSONElement sources follow the acceptType and strictness rules.
		if (otherElement instanceof DataElement) {
			setElementValue(jsonElement, (DataElement) otherElement);
		}else if (otherElement instanceof JSONElement){
			setElementValue(jsonElement, (JSONElement) otherElement);
		} else {
			ARE.getLog(this.getClass()).debug("Type mismatch, set vaue of " + otherElement.getClass().getName() + " to JSONElement");
		}

	}

	/**
	 * Assigns by the DataElement's own type code through the matching getter, with no acceptType
	 * or strictness check. Type codes not listed leave the field unchanged.
	 */
	private void setElementValue(JSONElement oe, DataElement ve) {
		if (oe == null || ve == null)
			return;
		// 数组(5)、对象(4)元素不从DataElement赋值
		if (oe.getType() == 5 || oe.getType() == 4) {
			return;
		}
		
		// Null is checked before the type switch, so a null source clears the field instead of
		// being read through a getter.
		if (ve.isNull()) {
			oe.setNull();
			return;
		}
		byte valueType = ve.getType();
		switch(valueType){  
	    case 0:  
	    	oe.setValue(ve.getString());
	        break;  
	    case 4:  
	    	oe.setValue(ve.getDouble());
	        break;  
	    case 1:  
	    	oe.setValue(ve.getInt());
	        break;  
	    case 2:  
	    	oe.setValue(ve.getLong());
	        break;  
	    case 8:
	    	oe.setValue(ve.getBoolean());
	        break;
	    case 16:
	    	// 日期按长度选择格式转成字符串
	    	Date date = ve.getDate();
	    	String format = OSFManager.getOSFConfig().getDateTimeFormat(); 
        	// A value of length 10 uses the short date format and anything else uses the date-time
        	// format; both come from the OSF configuration.
        	if(ve.getLength() == 10){
        		format = OSFManager.getOSFConfig().getShortDateFormat();
        	}
	    	oe.setValue(DateX.format(date,format));
	        break;
	        
	    default:
	    	break;
		}
	}
	
	// 简单类型（0:字符串，1:数字，2:布尔）之间可以互相赋值
	private boolean acceptType(int lType,int rType){
		// Objects (4) and arrays (5) match only themselves. For example, acceptType(1, 0) is true,
		// while acceptType(4, 5) and acceptType(0, 4) are false.
		if(lType == rType)
			return true;
		else if (lType == 0) {
			return rType == 1 || rType == 2;
		} else if (lType == 1) {
			return rType == 0 || rType == 2;
		} else if (lType == 2) {
			return rType == 0 || rType == 1;
		}
		return false;
	}

	/**
	 * 强制赋值简单值元素
	 * @param l
	 * @param r
	 */
	private void setSimpleElementValue(JSONElement l,JSONElement r){
		// A null source clears the target even under strict matching.
		if (r.isNull()) {
			l.setNull();
			return;
		}
		
		byte lType = l.getType();
		byte rType = r.getType();
		if(lType == rType){
			l.setValue(r.getValue());
		}else{
			
			// A null flag on this object defers to the OSF configuration. When matching is strict,
			// any type difference throws instead of converting.
			boolean strictMatch = this.fieldTypeStrictMatch == null ? OSFManager.getOSFConfig().isFieldTypeStrictMatch() : this.fieldTypeStrictMatch.booleanValue();
			if (strictMatch)
				throw new NumberFormatException("字段" + l.getName() + "类型不匹配，期望类型=" + Tools.getJsonTypeName(lType) + "，实际类型=" + Tools.getJsonTypeName(rType));
			
			// Conversions: anything to string uses String.valueOf. String to number strips commas
			// first, so "1,234.5" becomes 1234.5, and a blank string leaves the old value. Boolean
			// to number gives 1 or 0. Strings go to boolean through StringX.parseBoolean, and
			// numbers become true unless they are zero.
			if (lType == 0) {
				// 目标是字符串
				l.setValue(String.valueOf(r.getValue()));
			} else if (lType == 1) {
				// 目标是数字
				if(rType == 0){
					if(((String)r.getValue()) != null && ((String)r.getValue()).trim().length() > 0)
						l.setValue(Double.valueOf(((String)r.getValue()).replaceAll(",", "")));
				}else{
					l.setValue(((boolean)r.getValue()) ? 1 : 0);
				}
			} else{ // 目标是布尔
				if(rType == 0){
					l.setValue(StringX.parseBoolean((String)r.getValue()));
				}else{
					l.setValue(((double)r.getValue()) == 0 ? false : true);
				}
			}
				
		}
	}
	private void setElementValue(JSONElement oe, JSONElement ve) {
		if (oe == null || ve == null)
			return;
		byte ot = oe.getType();
		byte vt = ve.getType();
		
		// Rejected pairs leave oe untouched, so an object field ignores a simple value and a
		// simple field ignores an object or array.
		if(!acceptType(ot, vt))
			return;
		
		switch(ot){
		case 2:
		case 0:
		case 1:
			setSimpleElementValue(oe, ve);
			break;
		case 4:
			// 属性是结构体，递归复制
			if(oe.getValue() != null)
				((StrictJSONObject) oe.getValue()).setValue((JSONObject) ve.getValue());
			break;
		case 5:
			JSONObject jsonArray = (JSONObject) oe.getValue();
			// 属性是数组，复制元素
			if(jsonArray != null && jsonArray instanceof StrictJSONArray){
				StrictJSONArray array = (StrictJSONArray) jsonArray;
				
				JSONObject valueArray = (JSONObject) ve.getValue();
				if(valueArray != null){
					for(int i=0;i<valueArray.size();i++){
						JSONElement valueElement = valueArray.get(i);
						setElementValue(array.appendNewElement(), valueElement);
					}
					
				}
			}
			break;
		}

	}
	
	/**
	 * 复制当前对象 
	 * 支持JSONObject、JSONArray的复制
	 */
	public StrictJSONObject clone() throws CloneNotSupportedException {
		// Reuses the prototype constructor, so nested arrays come back empty, while fields and
		// nested objects keep their values.
		StrictJSONObject copy = new StrictJSONObject(this);
		copy.fieldTypeStrictMatch = this.fieldTypeStrictMatch;
		return copy;
	}
	
	/**
	 * 按原型构造一个对象，复制结构和元素值，原型不能是数组
	 * 
	 * @throws AREException
	 */
	public static StrictJSONObject createObject(JSONObject prototype) throws AREException {

		// Unlike StrictJSONArray.createArray, this accepts a null prototype and returns an empty
		// object; only an array (type 1) is refused.
		if (prototype == null || prototype.getType() != 1){
			return new StrictJSONObject(prototype);
		}else{
			throw new AREException("Invalid Object prototye!");
		}
	}

	public Boolean getFieldTypeStrictMatch() {
		return fieldTypeStrictMatch;
	}

	/**
	 * Takes effect at the next setValue; nested objects keep their own flags.
	 */
	public void setFieldTypeStrictMatch(Boolean fieldTypeStrictMatch) {
		this.fieldTypeStrictMatch = fieldTypeStrictMatch;
	}

}
