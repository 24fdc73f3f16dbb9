/*
 * Holds a JSON array whose elements either share one simple element type or are objects stamped
 * from a shared prototype object and its field metadata. In an object array, incoming object
 * values are never stored as given. Instead, clonePrototypeObject makes a fresh copy of the
 * prototype, and the value is copied into it, so each element keeps the prototype's fields and
 * type checks. newElement appends an empty element and returns it for the caller to fill. The
 * strict type-match flag set on the array is passed to each new element object.
 */
package com.velvora.osf.message;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonArray;
import com.velvora.are.lang.json.JsonConverter;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.osf.FieldMeta;

import java.util.List;

/**
 * 字段元数据感知的JsonArray
 * 根据JsonArray中的根元素的原型，自动产生的新元素，与原型元素相同
 * 如果这个JsonArray没有自动newElement功能，则不会产生新元素
 * 
 * clone时，原型对象是共享的，不会复制一份
 */
public class OsfJsonArray extends JsonArray implements Cloneable{
	private static final long serialVersionUID = 1L;
	/**
	 * Element type code: 4 marks an object array built from elementPrototype, and other codes come
	 * from createArray(byte).
	 */
	private byte elementType = 0;
	/**
	 * Template copied for every new element; clone shares this reference rather than copying it.
	 */
	private OsfJsonObject elementPrototype = null;
	private FieldMeta prototypeMeta;
	/**
	 * Null leaves the decision to OSFConfig; the value is handed to every prototype copy made by
	 * clonePrototypeObject.
	 */
	private Boolean fieldTypeStrictMatch;
	
	private OsfJsonArray(byte elementType){
		this.elementType = elementType;
	}
	
	public byte getElementType() {
		return elementType;
	}
	
	/**
	 * Reached only through createArray(JsonObject, FieldMeta), which guarantees a non-null
	 * prototype.
	 */
	private OsfJsonArray(OsfJsonObject elementPrototype,FieldMeta prototypeMeta){
		this.elementPrototype = elementPrototype;
		this.elementType = 4;//JSON对象类型
		this.prototypeMeta = prototypeMeta;
	}
	/**
	 * 不能直接把外部传入的JsonElement添加到array中，这样后续的newElement
	 * 就不能按原型自动创建元素了
	 * 
	 */
	public JsonArray putElement(JsonElement je){
		// Object values are rerouted to putElement(JsonObject) so they are copied into a prototype
		// instance instead of being stored directly.
		if(je.getValue() instanceof JsonObject)
			putElement((JsonObject)je.getJson());
		else
			super.putElement(je);
		return this;
	}
	/**
	 * DE中的Json比较特殊，因为OsfJsonObject中的DataElement都包含了Json的引用
	 * 所以这里要检查一下DE的值，判断是否是JsonObject
	 */
	public JsonArray putElement(DataElement de){
		if(de.getValue() instanceof JsonObject)
			putElement((JsonObject)de.getJson());
		else
			super.putElement(de);
		return this;
	}
	
	public JsonArray putElement(JsonObject obj){
		// Only object arrays accept this; for any other element type the value is dropped with a
		// warning and the array is unchanged.
		if(elementType == 4){
			OsfJsonObject so = clonePrototypeObject();
			if(so != null){
				so.setValue(obj);
				super.putElement(JsonElement.valueOf(so));
			}
		}else
			ARE.getLog(getClass()).warn("Invalid argument type!");
		return this;
	}
	/**
	 * 逐个用putElement添加，以便进行类型检查
	 * 把array中的元素添加到本数组中，这些元素的Value应该都是JsonObject
	 */
	public JsonArray putElements(JsonArray array){
		// Each source element goes through putElement(JsonElement), so object values still pass
		// through the prototype copy.
		for(JsonElement je : array.elementList()){
			putElement(je);
		}
		return this;
	}
	
	public OsfJsonArray putElement(BizObject obj){
		if(elementType == 4){
			OsfJsonObject so = clonePrototypeObject();
			so.setValue(obj);
			super.putElement(JsonElement.valueOf(so));
		}else
			ARE.getLog(getClass()).warn("Invalid argument type!");
		return this;
	}
	
	public OsfJsonArray putElements(BizObject[] bo){
		if(bo != null){
			if(elementType == 4){
				for(BizObject o : bo){
					// newElement has already appended the prototype copy, so filling its value
					// here is enough; a null array is ignored.
					OsfJsonObject so = (OsfJsonObject)newElement().getValue();
					so.setValue(o);
				}
			}else
				ARE.getLog(getClass()).warn("Invalid argument type!");
		}
		return this;
	}
	
	public OsfJsonArray putElements(List<BizObject> bos){
		if(bos != null){
			// The list is converted to an array so the same type check and per-item fill apply.
			return putElements(bos.toArray(new BizObject[bos.size()]));
		}
		return this;
	}

	public JsonElement newElement(){
		JsonElement e = null;
		// Object arrays get a fresh prototype copy, and other arrays get an empty element of
		// elementType; either way it is appended before being returned.
		if(elementType == 4)
			e = JsonElement.valueOf(clonePrototypeObject());
		else
			e = new JsonElement(elementType);
		super.putElement(e);
		return e;
	}
	
	private OsfJsonObject clonePrototypeObject(){
		// Each call builds a separate OsfJsonObject, so elements never share field state with each
		// other or with the prototype.
		OsfJsonObject obj = OsfJsonObject.createObject(elementPrototype, prototypeMeta);
		obj.setFieldTypeStrictMatch(fieldTypeStrictMatch);
		return obj;
	}
	
	public OsfJsonArray clone(){
		// The copy starts with no elements, while its prototype object stays shared with this
		// array.
		OsfJsonArray array = new OsfJsonArray(elementType);
		array.elementPrototype = elementPrototype;
		array.fieldTypeStrictMatch = fieldTypeStrictMatch;
		return array;
	}
	
	public static OsfJsonArray createArray(JsonObject prototype,FieldMeta prototypeMeta){
		// A null prototype, or one whose getType() returns 1, is rejected with a RuntimeException.
		if(prototype == null || prototype.getType() == 1)
			throw new RuntimeException("Invalid Object prototye!");
		if(prototype.size() == 0){
		}
		// An OsfJsonObject prototype is used as is, and a plain JsonObject is first wrapped with
		// prototypeMeta.
		OsfJsonObject ep = prototype instanceof OsfJsonObject?
				(OsfJsonObject) prototype:OsfJsonObject.createObject(prototype,prototypeMeta);
		return new OsfJsonArray(ep,prototypeMeta);
	}
	
	public static OsfJsonArray createArray(byte elementType){
		// Codes 3, 4 and 5 are refused here, so object arrays can only come from the prototype
		// factory.
		if(elementType == 5 || elementType == 4 || elementType == 3)
			throw new RuntimeException("Invalid element type!");
		return new OsfJsonArray(elementType);
	}
	
	/**
	 * 类型精确匹配，为null时以OSFConfig的配置为准
	 * 此设置会传递给数组中新产生的元素
	 */
	public Boolean getFieldTypeStrictMatch() {
		return fieldTypeStrictMatch;
	}
	/**
	 * 设置类型精确匹配，为null时以OSFConfig的配置为准
	 * 此设置会传递给数组中新产生的元素
	 * 
	 * 如果OSFConfig中配置fieldTypeStrictMatch=true且本方法设置为false,则以本方法为准
	 * 结论：本方法优先级>OSFConfig
	 * @param fieldTypeStrictMatch 类型是否精确匹配
	 */
	public void setFieldTypeStrictMatch(Boolean fieldTypeStrictMatch) {
		this.fieldTypeStrictMatch = fieldTypeStrictMatch;
	}
	/**
	 * JsonArray的一个元素
	 * 如果是JSON对象类型的数组，只接受能转换为JsonObject的obj，根据原型生成一个实例，并添加到数组中
	 * 
	 * 其它类型直接添加到数组中
	 * 
	 * @see com.velvora.are.lang.json.JsonArray#putElement(java.lang.Object)
	 */
	@Override
	public OsfJsonArray putElement(Object obj) {
		// For object arrays, a JsonElement argument is unwrapped and its value is put again
		// through this method; any other value is converted with JsonConverter, and only a
		// JsonObject result is added.
		if(elementType == 4){
			if(obj instanceof JsonElement){
				//JsonElement作为数组元素，个人不推荐这么使用
				this.putElement(((JsonElement)obj).getValue());
				return this;
			}
			Json jsonObj = JsonConverter.convertToJson(obj);
			if(jsonObj instanceof JsonObject){
				this.putElement((JsonObject)jsonObj);
			}
			else{
				// The conversion produced something other than a JsonObject, so nothing is added
				// and only a warning is logged.
				ARE.getLog(this.getClass()).warn(obj+"\u662f\u6570\u7ec4\u7c7b\u578b\uff0c\u4e0d\u80fd\u8c03\u7528OsfJsonArray.putElement(obj)\uff0c\u8bf7\u4f7f\u7528OsfJsonArray.putElements(array)\u65b9\u6cd5");
			}
			return this;
		}
		// Non-object arrays store the value through the base class without prototype handling.
		super.putElement(obj);
		return this;
	}
	
	public OsfJsonArray putElements(Object array){
		// Only a value that JsonConverter turns into a JsonArray is added, element by element
		// through putElements(JsonArray); anything else just logs a warning.
		Json jsonObj = JsonConverter.convertToJson(array);
		if(jsonObj instanceof JsonArray){
			this.putElements((JsonArray)jsonObj);
		}
		else
			ARE.getLog(this.getClass()).warn(array+"\u662fobject\u7c7b\u578b\uff0c\u4e0d\u80fd\u8c03\u7528OsfJsonArray.putElements(array)\uff0c\u8bf7\u4f7f\u7528OsfJsonArray.putElement(obj)\u65b9\u6cd5");
		return this;
	}
}
