/*
 * Wraps a JSON object whose fields are fixed by a prototype and optional FieldMeta, and copies
 * values from other sources into those fields under type rules. The private constructor, reached
 * through createObject or clone, copies the prototype's field layout. Nested objects are rebuilt
 * recursively, array fields holding an OsfJsonArray get an empty clone of it, and other fields
 * keep their prototype values. setValue fills matching fields from a JsonObject or BizObject,
 * dispatching through setElement2JsonElement to the DataElement or JsonElement converters.
 * putElement(name, obj) updates a declared field, or adds a new one only when OSFConfig allows
 * field extension.
 */
package com.velvora.osf.message;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DateX;
import com.velvora.are.lang.Element;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonArray;
import com.velvora.are.lang.json.JsonConverter;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.OsfFieldObject;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.tool.Tools;

import java.util.Date;
import java.util.List;

/**
 * 元数据感知的JsonObject
 * 通过继承，这里只使用OsgJsonObject的属性，来感知元数据，不会在属性类型及值变化时会自动更新元数据
 * 如果发生更新的话，有可能破坏JsonArray的自动API特性，也会带来将来接入不同协议时的验证问题
 */
public class OsfJsonObject extends JsonObject implements OsfFieldObject,Cloneable{

	private static final long serialVersionUID = 1L;
	/**
	 * Null defers to OSFConfig.isFieldTypeStrictMatch(); read by setSimpleElementValue only when
	 * two simple field types differ.
	 */
	private Boolean fieldTypeStrictMatch;
	
	/**
	 * When its type is "json" the object is free-form (see isFreeJsonObjectType), and its child
	 * entries supply metadata to nested objects.
	 */
	private FieldMeta objectMeta;
	
	private OsfJsonObject(JsonObject prototype,FieldMeta objectMeta){
		super(false);
		this.objectMeta = objectMeta;
		if(prototype != null){
			// Each prototype field becomes a new JsonElement with the same name and type, so
			// writes to this object never reach the prototype's elements.
			for(JsonElement e : prototype.elementList()){
				byte type = e.getType();
				JsonElement copy = new JsonElement(e.getName(),type);
				switch(type){
				case 4://JSON对象
					Object obj = e.getValue();
					if(obj instanceof OsfJsonObject){
						OsfJsonObject osfJsonObj = (OsfJsonObject) obj;
						FieldMeta cBodyMeta = osfJsonObj.objectMeta;
						// A nested OsfJsonObject keeps its own metadata; only when it has none is
						// the child entry of this object's metadata looked up by field name.
						if(cBodyMeta == null && objectMeta != null){
							cBodyMeta = objectMeta.getChild(e.getName());
						}
						OsfJsonObject nestedCopy = new OsfJsonObject(osfJsonObj, cBodyMeta);
						nestedCopy.fieldTypeStrictMatch = osfJsonObj.fieldTypeStrictMatch;
						copy.setValue(nestedCopy);
					}else{
						// A plain nested JsonObject is wrapped as an OsfJsonObject using the child
						// metadata, which stays null when this object has no metadata.
						FieldMeta cBodyMeta = null;
						if(objectMeta != null)
							cBodyMeta = objectMeta.getChild(e.getName());
						copy.setValue(new OsfJsonObject((JsonObject)obj,cBodyMeta));
					}
					break;
				case 5://数组
					Object arrayValue = e.getValue();
					if(arrayValue instanceof OsfJsonArray){
						// The clone shares the element prototype but starts empty, so each copy
						// collects its own elements.
						OsfJsonArray array = ((OsfJsonArray)arrayValue).clone();
						copy.setValue(array);
					}else if(arrayValue instanceof JsonArray){
					}
					break;
				default :
					// Simple values are copied by reference into the new element.
					copy.setValue(e.getValue());
					break;
				}
				super.putElement(copy);
			}
		}
	}
	/**
	 * 设置值，需要类型检查，只有类型兼容才改变值
	 * @param obj
	 */
	public void setValue(JsonObject obj){
		// A free-form object drops its current fields and takes all of obj's elements as given,
		// bypassing the field-extension check in putElement.
		if(isFreeJsonObjectType()){//如果是自由类型json，则克隆一个
			this.clear();
			for(JsonElement je :obj){
				this.putFreeElement(je);
			}
		}else if(obj != null && obj.size() > 0){
			// Otherwise only fields this object already declares are updated; fields of obj with
			// no match here are ignored, and a null or empty obj changes nothing.
			for(int i=0; i<size(); i++){
				JsonElement te = getElement(i);
				Element oe = obj.getElement(te.getName());
				if(oe != null)
					setElement2JsonElement(te,oe);
			}
		}
	}
	/**
	 * 设置值，需要类型检查，只有类型兼容才改变值
	 * @param obj
	 */
	public void setValue(BizObject obj){
		// A null BizObject, or one with no attributes, leaves every field unchanged.
		if(obj == null || obj.getAttributeNumber() == 0)
			return;
		for(int i=0; i<size(); i++){
			JsonElement te = getElement(i);
			try{
				//只有不为null时才设置
				if(obj.isNull(te.getName()))
					continue;
				Element oe = obj.getAttribute(te.getName());
				setElement2JsonElement(te,oe);
			}catch(JBOException e){
				// The checked JBOException is rethrown unchecked, which stops the copy partway
				// through.
				throw new RuntimeException(e);
			}
		}
	}
	
	private void setElement2JsonElement(JsonElement jsonElement,Element otherElement){
		if(jsonElement == null || otherElement == null)
			return;
		// Element kinds other than DataElement and JsonElement are ignored apart from a debug log.
		if(otherElement instanceof DataElement)
			setElementValue(jsonElement,(DataElement)otherElement);
		else if(otherElement instanceof JsonElement){
			setElementValue(jsonElement,(JsonElement)otherElement);
		}else{
			ARE.getLog(this.getClass()).debug("Type mismatch, set vaue of "+otherElement.getClass().getName()+" to JsonElement");
		}
	}
	/**
	 * 设置DataElement的值给OffsJsonElement
	 * @param oe
	 * @param ve
	 */
	private void setElementValue(JsonElement oe,DataElement ve){
		if(oe == null || ve == null)
			return ;
		// Object and array fields cannot take a DataElement value and are left unchanged.
		if(oe.getType() == 5
				|| oe.getType() == 4)
			return;
		// A null source sets the target to null whatever its type.
		if(ve.isNull()){
			oe.setNull();
			return;
		}
		byte t = ve.getType();
		// DataElement type codes not listed below leave the target untouched.
		switch(t){
		case 8://boolean
			oe.setValue(ve.getBoolean()); break;
		case 16://date
			Date date = ve.getDate();
			//长度为10时只有日期部分，使用短日期格式
			String format = OSFManager.getOSFConfig().getDateTimeFormat();
			// A date value of length 10 is written with the short date format, and any other
			// length uses the full date-time format; either way the JSON field receives a string.
			if(ve.getLength() == 10)
				format = OSFManager.getOSFConfig().getShortDateFormat();
			String dateStr = DateX.format(date,format);
			oe.setValue(dateStr);
			break;
		case 4://double
			oe.setValue(ve.getDouble()); break;
		case 1://int
			oe.setValue(ve.getInt()); break;
		case 2://long
			oe.setValue(ve.getLong()); break;			
		case 0://string
			oe.setValue(ve.getString()); break;
		}
	}
	
	private boolean acceptType(int lType,int rType){
		// Equal types always match, and codes 0, 1 and 2 also accept each other. For example,
		// acceptType(1, 0) is true, while acceptType(4, 5) is false, so object and array fields
		// only take a source of the same type.
		if(lType == rType)
			return true;
		if(lType == 0)
			return rType == 1 || rType == 2;
		else if(lType == 1)
			return rType == 0 || rType == 2;
		else if(lType == 2)
			return rType == 0 || rType == 1;
		else
			return false;
	}
	
	private void setSimpleElementValue(JsonElement l,JsonElement r){
		if(r.isNull()){
			l.setNull();
			return ;
		}
		byte lType = l.getType();
		byte rType = r.getType();
		// 类型相同 数值完全拷贝
		if(lType == rType){
			l.setValue(r.getValue());
			return;
		}
		
		// The instance setting wins over OSFConfig: false here allows conversion even when
		// OSFConfig asks for strict matching.
		boolean strictMatch = fieldTypeStrictMatch == null?OSFManager.getOSFConfig().isFieldTypeStrictMatch():fieldTypeStrictMatch;
		
		// In strict mode any type difference throws, with the field name and both type names in
		// the message.
		if(strictMatch)
			throw new NumberFormatException("\u5b57\u6bb5"+l.getName()+"\u7c7b\u578b\u4e0d\u5339\u914d\uff0c\u671f\u671b\u7c7b\u578b="+Tools.getJsonTypeName(lType)+"\uff0c\u5b9e\u9645\u7c7b\u578b="+Tools.getJsonTypeName(rType));
			
		
		if(lType == 0){// 目标为字符串，来源为非字符串，转换为字符串
			// For example, a numeric source 12.5 becomes the string "12.5".
			l.setValue(r.getValue()+"");
		}else if(lType == 1){// 目标为数值类型
			if(rType == 0){ 
				Double dValue = 0.0;
				// A blank string leaves the numeric field unchanged. Commas are stripped first, so
				// "1,234.5" becomes 1234.5, and a non-numeric string throws from Double.valueOf.
				if(((String)r.getValue()) != null && ((String)r.getValue()).trim().length()>0){
					dValue = Double.valueOf(((String)r.getValue()).replaceAll(",", ""));
					l.setValue(dValue); 
				}
			}else{
				// The only other source type that acceptType lets through here is the boolean one,
				// stored as 1 for true and 0 for false.
				l.setValue((Boolean)r.getValue()?1:0);
			}
		}else{ // 目标为bool类型
			// A boolean target parses a string source with StringX.parseBoolean and treats a
			// numeric source as true when it is nonzero.
			if(rType == 0)
				l.setValue(StringX.parseBoolean((String)r.getValue()));
			else{
				l.setValue((Double)r.getValue() != 0);
			}
		}
	}
	/**
	 * 把otherElement的值设置到thisElement，类型不兼容时跳过
	 * 简单类型之间按setSimpleElementValue转换，JSON对象和数组按元素逐个设置
	 * @param thisElement
	 * @param otherElement
	 */
	private void setElementValue(JsonElement thisElement,JsonElement otherElement){
		if(thisElement == null || otherElement == null)
			return ;
		byte thisType = thisElement.getType();
		byte otherType = otherElement.getType();
		
		// Incompatible types are skipped silently, before the strict flag is ever consulted.
		if(!acceptType(thisType, otherType)){
			return;
		}
		
		switch(thisType){ 
			case 0:
				case 1:
				case 2:
					setSimpleElementValue(thisElement,otherElement);break;
				case 4://目标对象为JSON类型
					// The nested object is filled through its own setValue, so the same matching
					// rules apply recursively; a null nested value is left as it is.
					if(thisElement.getValue() != null)//目标对象为null时无法赋值
						((OsfJsonObject)thisElement.getValue()).setValue((JsonObject)otherElement.getValue());
					break;
				case 5://目标对象为数组类型
					JsonArray ja = (JsonArray)thisElement.getValue();
					if(ja != null && ja instanceof OsfJsonArray){
						OsfJsonArray array = (OsfJsonArray)ja;
						JsonArray va = (JsonArray)otherElement.getValue();
						if(va != null){
							// Each source element gets a new prototype-based element appended by
							// newElement, then filled recursively. Existing elements are kept, so
							// calling this again appends more.
							for(int i=0;i<va.size();i++){
								JsonElement vae = va.getElement(i);
								setElementValue(array.newElement(),vae);
							}
						}
					}
					break;
		}
	}
	
	public OsfJsonObject clone(){
		// The copying constructor rebuilds nested objects, so the clone shares no nested object
		// with this one, while its array fields restart empty.
		OsfJsonObject o = new OsfJsonObject(this,objectMeta);
		o.fieldTypeStrictMatch = this.fieldTypeStrictMatch;
		return o;
	}
	

	
	/**
	 * The only public route to the constructor besides clone; a null prototype yields an object
	 * with no fields.
	 */
	public static OsfJsonObject createObject(JsonObject prototype,FieldMeta objectMeta){
		return new OsfJsonObject(prototype,objectMeta);
	}
	/**
	 * 类型精确匹配，为null时以OSFConfig的配置为准
	 * 影响类型不同的字段之间的赋值
	 */
	public Boolean getFieldTypeStrictMatch() {
		return fieldTypeStrictMatch;
	}
	/**
	 * 设置类型精确匹配，为null时以OSFConfig的配置为准
	 * 影响类型不同的字段之间的赋值
	 * 
	 * 如果OSFConfig中配置fieldTypeStrictMatch=true且本方法设置为false,则以本方法为准
	 * 结论：本方法优先级>OSFConfig
	 * @param fieldTypeStrictMatch 类型是否精确匹配
	 */
	public void setFieldTypeStrictMatch(Boolean fieldTypeStrictMatch) {
		this.fieldTypeStrictMatch = fieldTypeStrictMatch;
	}

	/**
	 * 添加一个json属性
	 * @see com.velvora.osf.OsfFieldObject#putElement(java.lang.String, java.lang.String)
	 */
	@Override
	public OsfJsonObject putElement(String name, String value) {
		return this.putElement(name, (Object)value);
	}
	@Override
	public OsfJsonObject putElement(String name, double value) {
		return this.putElement(name, (Object)value);
	}
	@Override
	public OsfJsonObject putElement(String name, int value) {
		return this.putElement(name, (Object)value);
	}
	@Override
	public OsfJsonObject putElement(String name, long value) {
		return this.putElement(name, (Object)value);
	}
	@Override
	public OsfJsonObject putElement(String name, boolean value) {
		return this.putElement(name, (Object)value);
	}
	@Override
	public OsfJsonObject putElement(String name, Json obj) {
		return this.putElement(name, (Object)obj);
	}
	
	public static void main(String [] args){
	}

	@Override
	public JsonObject putElement(JsonElement element) {
		// Routed through putElement(name, value) so the declared-field and extension rules apply.
		return this.putElement(element.getName(), element.getValue());
	}

	@Override
	public JsonObject putElement(DataElement element) {
		// Same routing as the JsonElement overload, using the DataElement's name and value.
		return this.putElement(element.getName(), element.getValue());
	}

	@Override
	public OsfJsonObject putElement(String name, Object obj) {
		// The field lookup decides the path: unknown names go through the extension check, and
		// known ones are filled according to their current value's kind.
		JsonElement ele = getElement(name);
		if(ele == null){
			// Undeclared fields are rejected with a warning unless OSFConfig allows field
			// extension.
			if(!OSFManager.getOSFConfig().isFieldExtensionAllowed()){
				ARE.getLog(this.getClass()).warn("OSFConfig.fieldExtension\u4e3afalse\u65f6\uff0c\u4e0d\u5141\u8bb8\u5b57\u6bb5\u6269\u5c55\uff0c"+name+"\u6ca1\u6709\u5b9a\u4e49\uff0c\u4e0d\u80fd\u8c03\u7528OsfJsonObject.putElement(name,obj)");
				return this;
			}
			else{
				//扩展的新字段，设置值后加入本对象
				ele = new JsonElement(name);
				// An extension field stores obj without any type check.
				ele.setValue(obj);
				super.putElement(ele);
				return this;
			}
		}

		Object propValue = ele.getValue();
		// Object fields are never replaced; their existing OsfJsonObject is filled from a
		// BizObject, a JsonObject, or whatever JsonConverter produces.
		if(propValue instanceof OsfJsonObject){
			OsfJsonObject sjson = (OsfJsonObject)propValue;
			if(obj instanceof BizObject)
				sjson.setValue((BizObject)obj);
			else if(obj instanceof JsonObject)
				sjson.setValue((JsonObject)obj);
			else{
				Json jsonObj = JsonConverter.convertToJson(obj);
				if(jsonObj instanceof JsonObject)
					sjson.setValue((JsonObject)jsonObj);
				else{
					ARE.getLog(this.getClass()).warn(name+"\u5b9a\u4e49\u4e3aobject\u7c7b\u578b\uff0c\u4e0d\u80fd\u8c03\u7528OsfJsonObject.putElement(name,\u6570\u7ec4)");
				}
			}
		}else if (propValue instanceof OsfJsonArray) {
			OsfJsonArray sarray = (OsfJsonArray)propValue;
			// Array fields are appended to through the array's own putElements overloads, again
			// without replacing the array.
			if(obj instanceof BizObject[]){
				sarray.putElements((BizObject[])obj);
				return this;
			}
			else if(obj instanceof JsonArray){
				sarray.putElements((JsonArray)obj);
				return this;
			}
			else if(obj instanceof List){
				List list = (List)obj;
				// A List counts as BizObjects only when its first item is one; an empty list or
				// other items fall through to JsonConverter below.
				if(list.size()>0 && list.get(0) instanceof BizObject){
					sarray.putElements((List<BizObject>)list);
					return this;
				}
			}
				
			Json jsonObj = JsonConverter.convertToJson(obj);
			if(jsonObj instanceof JsonArray)
				sarray.putElements((JsonArray)jsonObj);
			else{
				ARE.getLog(this.getClass()).warn(name+"\u5b9a\u4e49\u4e3a\u6570\u7ec4\u7c7b\u578b\uff0c\u4e0d\u80fd\u8c03\u7528OsfJsonObject.putElement(name,\u5bf9\u8c61)");
			}
		}
		else{
			// Simple fields take obj directly, without the type checks that setValue applies.
			ele.setValue(obj);
		}
		return this;
	}
	
	private boolean isFreeJsonObjectType(){
		// The "json" comparison ignores case, and an object without metadata is never free-form.
		return objectMeta != null && "json".equalsIgnoreCase(objectMeta.getType());
	}

	OsfJsonObject putFreeElement(JsonElement je){
		// Package-level append that skips the field lookup and extension checks; setValue uses it
		// for free-form objects.
		super.putElement(je);
		return this;
	}
}
