/*
 * Builds a JSON array whose elements all share one type chosen when it is created: a simple type
 * (0 string, 1 number, 2 boolean) or objects (4) shaped like a StrictJSONObject prototype. The
 * constructors are private, so instances come from the two createArray factories or from clone.
 * Each append method checks elementType, then either passes the value to the parent JSONObject or
 * logs a warning and adds nothing. Object elements are built by cloning the prototype and filling
 * the copy through StrictJSONObject.setValue. The fieldTypeStrictMatch flag is copied onto each
 * cloned element, so it decides whether mismatched field values throw or are converted. The
 * overloads that take a name ignore it.
 */
package com.velvora.osf.message;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.DataElement;
import com.velvora.are.util.json.JSONElement;
import com.velvora.are.util.json.JSONObject;

import java.util.List;

/**
 * 元素类型约束的JSONObject集合<br>
 * 元素可以为任意类型（和JSONObject类型一致）<br>
 * 通过优化java类型对应的Object类型<br>
 */
public class StrictJSONArray extends JSONObject implements Cloneable{
	private static final long serialVersionUID = 1L;

	// 元素类型（0:字符串，1:数字，2:布尔，4:对象）
	private byte elementType = 0;

	// 元素类型=OBJECT时的对象原始样貌
	private StrictJSONObject elementPrototype = null;

	/**
	 * Null means cloned elements fall back to the OSF configuration default inside
	 * StrictJSONObject; the value is handed to each element made from the prototype.
	 */
	private Boolean fieldTypeStrictMatch;

	/**
	 * Used only by clone, which fills in the type, prototype and strictness afterwards; until then
	 * elementType stays 0 (string).
	 */
	private StrictJSONArray(){
		// 1: 数组
		super(1);
	}

	/**
	 * Used by createArray(byte) for simple element types; elementPrototype stays null here.
	 */
	private StrictJSONArray(byte elementType){
		super(1);
		this.elementType = elementType;
	}
	
	public byte getElementType() {
		return elementType;
	}

	/**
	 * Object arrays always have type 4 and hold the prototype by reference; each element is a
	 * fresh copy made from it.
	 */
	private StrictJSONArray(StrictJSONObject elementPrototype){
		super(1);
		this.elementPrototype = elementPrototype;
		this.elementType = 4;
	}
	
	/**
	 * 附加一个boolean值【元素】，如果元素类型限定和boolean不符，将忽略
	 * <br>元素类型限定为布尔(2)
	 */
	public JSONObject appendElement(boolean value) {
		if(elementType == 2){
			super.appendElement(value);
		}else{
			ARE.getLog(this.getClass()).warn("Invalid argument type!");
		}
		return this;
	}
	
	/**
	 * 根据当前元素类型从DataElement取值并附加
	 */
	public JSONObject appendElement(DataElement de) {
		// Reads de in the form that matches this array's type, so a DataElement is converted
		// rather than rejected; the nested call checks the type again. Object arrays (4) fall
		// through to the warning.
		if (elementType == 2) {
			appendElement(de.getBoolean());
		}else if (elementType == 1){
			appendElement(de.getDouble());
		} else if (elementType == 0){
			appendElement(de.getString());
		}else{
			ARE.getLog(this.getClass()).warn("Invalid argument type!");
		}
		return this;
	}

	/**
	 * 附加一个double值【元素】，如果元素类型限定和double不符，将忽略
	 * <br>元素类型限定为数字(1)
	 */
	public JSONObject appendElement(double value) {
		if(elementType == 1){
			super.appendElement(value);
		}else{
			ARE.getLog(this.getClass()).warn("Invalid argument type!");
		}
		return this;
	}

	/**
	 * 附加一个JSONElement元素，按其值的类型转交对应的appendElement处理
	 */
	public JSONObject appendElement(JSONElement e) {
		// Number values of any width are widened to double, so an int-typed JSONElement still
		// lands in a number array. Values of any other class go to appendElement(Object), which
		// adds nothing.
		Object v = e.getValue();
		if (v instanceof Boolean)
			return appendElement(((Boolean) v).booleanValue());
		if (v instanceof Number)
			return appendElement(((Number) v).doubleValue());
		if (v instanceof String)
			return appendElement((String) v);
		if (v instanceof JSONObject)
			return appendElement((JSONObject) v);
		return appendElement(v);
	}

	/**
	 * 附加一个int值【元素】，如果元素类型限定和int不符，将忽略
	 * <br>元素类型限定为数字(1)
	 */
	public JSONObject appendElement(int value) {
		if(elementType == 1){
			super.appendElement(value);
		}else{
			ARE.getLog(this.getClass()).warn("Invalid argument type!");
		}
		return this;
	}

	/**
	 * The incoming obj is not stored. A prototype copy is filled from it by field name through
	 * setValue, so fields absent from the prototype are dropped. If the copy cannot be built,
	 * nothing is appended.
	 */
	public JSONObject appendElement(JSONObject obj) {
		if(elementType == 4){
			StrictJSONObject strictObject = clonePrototypeObject();
			if(strictObject != null){
				strictObject.setValue(obj);
				super.add(JSONElement.valueOf(strictObject));
			}
		}else{
			ARE.getLog(this.getClass()).warn("Invalid argument type!");
		}
		return this;
	}
	
	/**
	 * Same flow as the JSONObject overload, but the values come from the BizObject's attributes.
	 */
	public StrictJSONArray appendElement(BizObject obj) {
		if(elementType == 4){
			StrictJSONObject strictObject = clonePrototypeObject();
			strictObject.setValue(obj);
			super.add(JSONElement.valueOf(strictObject));
		}else{
			ARE.getLog(this.getClass()).warn("Invalid argument type!");
		}
		return this;
	}
	
	public StrictJSONArray appendElements(BizObject[] bo) {
		if(elementType == 4){
			for(BizObject o : bo){
				// appendNewElement both creates and adds the prototype copy, so each BizObject
				// yields one element even when setValue copies nothing.
				StrictJSONObject strictObject = (StrictJSONObject) appendNewElement().getValue();
				strictObject.setValue(o);
			}
		}else{
			ARE.getLog(this.getClass()).warn("Invalid argument type!");
		}
		return this;
	}
	
	public StrictJSONArray appendElements(List<BizObject> bo) {
		if(elementType == 4){
			for(BizObject o : bo){
				StrictJSONObject strictObject = (StrictJSONObject) appendNewElement().getValue();
				strictObject.setValue(o);
			}
		}else{
			ARE.getLog(this.getClass()).warn("Invalid argument type!");
		}
		return this;
	}
	
	/**
	 * Returns the element after it has been added, so callers fill it in place. For simple types
	 * it is an empty JSONElement of the array's type, which StrictJSONObject.setElementValue then
	 * assigns.
	 */
	public JSONElement appendNewElement(){
		JSONElement e = null;
		if(elementType == 4){
			e = JSONElement.valueOf(clonePrototypeObject());
		}else{
			e = new JSONElement(elementType);
		}
		super.add(e);
		return e;
	}

	/**
	 * 为了统一方法名保留，传入Object时不做任何处理
	 */
	public JSONObject appendElement(Object obj){
		return this;
	}
	
	/**
	 * 为了统一方法名，暂时支持appendElement传入元素名
	 *
	 */
	public JSONObject appendElement(String name,boolean value){
		return appendElement(value);
	}

	/**
	 * 为了统一方法名，暂时支持appendElement传入元素名
	 *
	 */
	public JSONObject appendElement(String name,double value){
		return appendElement(value);
	}

	/**
	 * 为了统一方法名，暂时支持appendElement传入元素名
	 *
	 */
	public JSONObject appendElement(String name,int value){
		return appendElement(value);
	}

	/**
	 * 为了统一方法名，暂时支持appendElement传入元素名
	 *
	 */
	public JSONObject appendElement(String name, JSONObject obj) {
		return appendElement(obj);
	}

	/**
	 * 为了统一方法名保留，元素名被忽略，按appendElement(Object)处理
	 * 
	 */
	public JSONObject appendElement(String name, Object obj){
		return appendElement(obj);
	}

	/**
	 * 为了统一方法名，暂时支持appendElement传入元素名
	 * 
	 */
	public JSONObject appendElement(String name,String value){
		return appendElement(value);
	}

	/**
	 * 附加一个String值【元素】，如果元素类型限定和String不符，将忽略
	 * <br>元素类型限定为字符串(0)
	 */
	public JSONObject appendElement(String value){
		// A non-string array drops the value without the warning that the other overloads log.
		if(elementType == 0){
			super.add(JSONElement.valueOf(value));
		}
		return this;
	}
	
	/**
	 * 调用父类appendNullElement
	 * 
	 */
	public JSONObject appendNullElement(String name){
		return super.appendNullElement(name);
	}
	
	/**
	 * 调用父类add方法
	 */
	public void add(JSONElement element){
		super.add(element);
	}

	/**
	 * 调用父类add(int,JSONElement)
	 */
	public void add(int idx,JSONElement element){
		super.add(idx,element);
	}
	
	/**
	 * 当前类不能使用该方法，请使用appendNewElement
	 */
	public JSONElement addElement(){
		return null;
	}
	
	/**
	 * 调用父类clear
	 */
	public void clear(){
		super.clear();
	}
	
	/**
	 * 调用父类remove(int)
	 */
	public void remove(int index){
		super.remove(index);
	}
	
	/**
	 * 调用父类remove(String)
	 */
	public void remove(String key){
		super.remove(key);
	}

	/**
	 * Makes a fresh prototype copy that carries this array's strictness flag. An AREException is
	 * logged only at debug level and yields null.
	 */
	private StrictJSONObject clonePrototypeObject() {
		try {
			StrictJSONObject obj = StrictJSONObject.createObject(elementPrototype);
			obj.setFieldTypeStrictMatch(fieldTypeStrictMatch);
			return obj;
		} catch (AREException e) {
			ARE.getLog(this.getClass()).debug(e);
		}
		return null;

	}
	
	/**
	 * 复制一个StrictJSONArray，只复制prototype，不复制元素
	 */
	public StrictJSONArray clone(){
		// Elements are not copied, and both arrays share elementPrototype. StrictJSONObject's
		// constructor relies on this to give a prototype's array field an empty array of the same
		// kind.
		StrictJSONArray array = new StrictJSONArray();
		array.elementType = this.elementType;
		array.elementPrototype = this.elementPrototype;
		array.fieldTypeStrictMatch = this.fieldTypeStrictMatch;
		return array;
	}

	/**
	 * 构造一个强类型数组，指定元素的原型，所有元素都是原型的结构和值类型
	 * @param prototype 元素原型，不能为空，不能是一个列表
	 * @return StrictJSONArray对象
	 * @throws AREException
	 */
	public static StrictJSONArray createArray(JSONObject prototype) throws AREException {
		// Type 1 is the array kind passed by this class's super(1), so an array cannot serve as
		// element prototype. An empty prototype is accepted with only a warning and gives elements
		// with no fields.
		if (prototype == null || prototype.getType() == 1)
			throw new AREException("Invalid Object prototye!");
		else {
			if (prototype.size() == 0) {
				ARE.getLog(StrictJSONArray.class).warn("StrictJSONArray's prototype is empty array");
			}
			// An existing StrictJSONObject is kept as it is, along with its strictness flag. Any
			// other JSONObject is converted, so elements take the prototype's field names, types
			// and default values.
			StrictJSONObject elementProto = prototype instanceof StrictJSONObject ? (StrictJSONObject) prototype : StrictJSONObject.createObject(prototype);
			return new StrictJSONArray(elementProto);
		}
	}

	/**
	 * 构造一个强类型数组，指定元素类型，不能是OBJECT(4)、ARRAY(5)和3
	 * @param elementType 元素类型
	 * @return StrictJSONArray对象
	 * @throws AREException
	 */
	public static StrictJSONArray createArray(byte elementType) throws AREException {
		// Codes 3, 4 and 5 are refused. Object arrays must go through the prototype factory. Every
		// other byte value is accepted.
		if (elementType == 5 || elementType == 4 || elementType == 3){
			throw new AREException("Invalid element type!");
		}else{
			return new StrictJSONArray(elementType);
		}
	}
	
	public Boolean getFieldTypeStrictMatch() {
		return fieldTypeStrictMatch;
	}

	/**
	 * Elements created before this call keep the flag they were cloned with; only later appends
	 * see the new value.
	 */
	public void setFieldTypeStrictMatch(Boolean fieldTypeStrictMatch) {
		this.fieldTypeStrictMatch = fieldTypeStrictMatch;
	}
}
