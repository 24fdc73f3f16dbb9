/*
 * Holds a service message made of a system head, an application head and a body, each stored in
 * one of two JSON representations picked by a version flag: OsfJsonObject when the flag is set,
 * StrictJSONObject otherwise. Static factories build request, response and attached messages from
 * a ServiceMeta, and response builders copy the request's head fields across. The visit methods
 * walk the extended head fields or the body depth-first against their FieldMeta and stop early
 * when a visitor returns false. fill loads the message from a client-side message, and
 * toClientServiceMessage turns it back into one by packing it to JSON text.
 */
package com.velvora.osf.message;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.bm.ServiceMessageTools;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.QueryResult;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonArray;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.are.util.json.JSONElement;
import com.velvora.are.util.json.JSONObject;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OsfFieldObject;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.packer.JSONPacker;
import com.velvora.osf.tool.Tools;

import java.util.List;

/**
 * T is the body type. Every cast in this class assumes the body and head ex fields match
 * isVersion2: OsfJsonObject when it is true, StrictJSONObject when it is false.
 */
public abstract class BaseServiceMessage<T extends OsfFieldObject> implements OsfServiceMessage<T>{
	private SysHead<T> sysHead = null;//系统级报头域
	private AppHead<T> appHead = null;//应用级报头域
	private T body = null;//报文体

	/**
	 * 扩展字段
	 */
	private Object extended = null;

	/**
	 * Stays null when the no-argument constructor is used, so visitBodyFields and setFreeBody have
	 * no metadata to work from on such messages.
	 */
	private FieldMeta bodyMeta;//报文体配置
	/**
	 * Fixed at construction; it decides which representation the body and head ex fields use and
	 * which visitFields overload is called.
	 */
	private boolean isVersion2;

	/**
	 * bodyMeta has not been assigned at this point, so the version-2 body is created without field
	 * metadata. If creation throws AREException, the error is only logged and the body stays null.
	 */
	protected BaseServiceMessage(boolean isVersion2) {
		this.isVersion2 = isVersion2;

		sysHead = new SysHead<T>(isVersion2);
		appHead = new AppHead<T>(isVersion2);

		try {
			if(isVersion2)
				body = (T) OsfJsonObject.createObject(Json.createObject(), bodyMeta);
			else
				body = (T) StrictJSONObject.createObject(JSONObject.createObject());
		} catch (AREException e) {
			ARE.getLog(this.getClass()).error(e);
		}

	}

	/**
	 * The heads get the service's extended head metadata, and the body is built from bodyMeta
	 * rather than created empty.
	 */
	protected BaseServiceMessage(ServiceMeta serviceMeta, FieldMeta bodyMeta, boolean isVersion2) {
		this.isVersion2 = isVersion2;
		FieldMeta exSysHeadMeta = serviceMeta.getSysExHeadMeta();
		FieldMeta exAppHeadMeta = serviceMeta.getAppExHeadMeta();

		sysHead = new SysHead<T>(exSysHeadMeta, isVersion2);
		appHead = new AppHead<T>(exAppHeadMeta, isVersion2);

		this.bodyMeta = bodyMeta;

		// Strict field-type matching comes from the global OSF config, but it is switched off
		// whenever the service has a non-empty dono.
		boolean strict = OSFManager.getOSFConfig().isFieldTypeStrictMatch();
		if(!StringX.isEmpty(serviceMeta.getDono()))
			strict = false;

		if(isVersion2)
			this.body = (T) bodyMeta.buildJsonElement(strict).getValue();
		else
			this.body = (T) bodyMeta.buildJSONElement(strict).getValue();
	}

	/**
	 * The request's own service meta decides the version when it can be found. With a null request
	 * or no meta, the server model of the current OSFContext decides instead.
	 */
	private static boolean isVersion2(OsfServiceMessage<?> req){
		if(req != null){
			ServiceMeta meta = req.serviceMeta();
			if(meta != null){
				return meta.isVersion2();
			}
		}

		OSFContext context = OSFContext.getContext();
		return context.getServerModel().isVersion2();
	}

	/**
	 * The service code and name are written into the system head because serviceMeta() later
	 * resolves the service from exactly these two fields.
	 */
	public static BaseServiceMessage<?> createRequestMessage(ServiceMeta meta){
		boolean version2 = meta.isVersion2();
		BaseServiceMessage<?> result = version2 ? new ServiceMessage2(meta, meta.getRequestBodyMeta()) : new ServiceMessage(meta, meta.getRequestBodyMeta());
		result.sysHead.setServiceCode(meta.getCode());
		result.sysHead.setServiceName(meta.getName());
		return result;
	}

	public static BaseServiceMessage<?> createResponseMessage(ServiceMeta meta){
		boolean version2 = meta.isVersion2();
		BaseServiceMessage<?> result = version2 ? new ServiceMessage2(meta, meta.getResponseBodyMeta()) : new ServiceMessage(meta, meta.getResponseBodyMeta());
		result.sysHead.setServiceCode(meta.getCode());
		result.sysHead.setServiceName(meta.getName());
		return result;
	}

	/**
	 * The request must resolve to a ServiceMeta, because meta is dereferenced without a check. The
	 * new response then takes its head values from the request.
	 */
	public static BaseServiceMessage<?> createResponseMessage(OsfServiceMessage<?> request){
		ServiceMeta meta = request.serviceMeta();
		boolean version2 = meta.isVersion2();
		BaseServiceMessage<?> response = version2 ? new ServiceMessage2(meta, meta.getResponseBodyMeta()) : new ServiceMessage(meta, meta.getResponseBodyMeta());
		copyMessageHead(request, response);
		return response;
	}
	/**
	 * 创建一个ServiceMessage
	 * @param request 请求报文<br>
	 * 如果为 null 那么直接返回一个对象
	 * @param responseCode 响应码
	 * @param responseMessage 响应消息
	 * @return 返回一个ServiceMessage对象
	 */
	public static BaseServiceMessage<?> createResponseMessage(OsfServiceMessage<?> request,String responseCode,String responseMessage) {
		// The version is resolved before the null check below, so a null request still gets the
		// context's version.
		boolean version2 = isVersion2(request);

		BaseServiceMessage<?> resp = null;
		// With no request, or no service meta found for it, there is nothing to copy from, so the
		// response gets default heads and no bodyMeta. visitBodyFields on it does nothing.
		if (request == null || request.serviceMeta() == null) {
			resp = version2 ? new ServiceMessage2() : new ServiceMessage();
		} else {
			resp = createResponseMessage(request);
		}
		resp.getSysHead().setResponseCode(responseCode);
		resp.getSysHead().setResponseMessage(responseMessage);

		return resp;
	}

	/**
	 * Attached messages reuse the service's version and head metadata but build the body from the
	 * named attached FieldMeta. A name with no such meta throws a RuntimeException.
	 */
	public static BaseServiceMessage<?> createAttachedMessage(OsfServiceMessage<?> request, String attachedName) {
		ServiceMeta meta = request.serviceMeta();
		FieldMeta attachedMeta = meta.getAttachedMeta(attachedName);
		if(attachedMeta==null)
			throw new RuntimeException("服务"+meta.getIdentifier()+"没有配置名为"+attachedName+"的附件报文");

		boolean version2 = meta.isVersion2();
		BaseServiceMessage<?> response = version2 ? new ServiceMessage2(meta, attachedMeta) : new ServiceMessage(meta, attachedMeta);
		copyMessageHead(request, response);
		return response;
	}

	/**
	 * Copies the identifying and paging head fields from request to response. The ex-field casts
	 * assume both messages use the same version, since each cast is chosen from the response
	 * head's flag.
	 */
	private static void copyMessageHead(OsfServiceMessage<?> request,OsfServiceMessage<?> response){
		SysHead<?> reqSysHead = request.getSysHead();
		SysHead<?> resSysHead = response.getSysHead();
		resSysHead.setServiceCode(reqSysHead.getServiceCode());
		resSysHead.setServiceName(reqSysHead.getServiceName());
		resSysHead.setClientSystemId(reqSysHead.getClientSystemId());
		resSysHead.setServerSystemId(reqSysHead.getServerSystemId());
		resSysHead.setServiceMode(reqSysHead.getServiceMode());
		resSysHead.setRequestTime(reqSysHead.getRequestTime());
		resSysHead.setTerminalAddress(reqSysHead.getTerminalAddress());
		resSysHead.setTerminalType(reqSysHead.getTerminalType());
		resSysHead.setClientLocale(reqSysHead.getClientLocale());
		resSysHead.setOrgId(reqSysHead.getOrgId());
		resSysHead.setUserId(reqSysHead.getUserId());
		if(resSysHead.isVersion2())
			((OsfJsonObject) resSysHead.getExFields()).setValue((OsfJsonObject)reqSysHead.getExFields());
		else
			((StrictJSONObject) resSysHead.getExFields()).setValue((StrictJSONObject)reqSysHead.getExFields());

		AppHead<?> reqAppHead = request.getAppHead();
		AppHead<?> resAppHead = response.getAppHead();

		resAppHead.setRequestSerialNo(reqAppHead.getRequestSerialNo());
		resAppHead.setServiceType(reqAppHead.getServiceType());
		resAppHead.setReversalSerialNo(reqAppHead.getReversalSerialNo());
		resAppHead.setSummaryFlag(reqAppHead.getSummaryFlag());

		resAppHead.setFirstRow(reqAppHead.getFirstRow());
		resAppHead.setMaxRows(reqAppHead.getMaxRows());

		if(resAppHead.isVersion2())
			((OsfJsonObject) resAppHead.getExFields()).setValue((OsfJsonObject)reqAppHead.getExFields());
		else
			((StrictJSONObject) resAppHead.getExFields()).setValue((StrictJSONObject)reqAppHead.getExFields());
		// addAll appends, so any summary, filter or order fields the response already holds are
		// kept, with the request's entries added after them.
		resAppHead.getSummaryFields().addAll(reqAppHead.getSummaryFields());
		resAppHead.getFilterFields().addAll(reqAppHead.getFilterFields());
		resAppHead.getOrderFields().addAll(reqAppHead.getOrderFields());
	}
	
	@Override
	public SysHead<T> getSysHead() {
		return sysHead;
	}

	@Override
	public AppHead<T> getAppHead() {
		return appHead;
	}

	@Override
	public T getBody() {
		return body;
	}
	
	/**
	 * The lookup runs on every call and is not cached. An empty service code falls back to the
	 * service name, so changing either head field changes which meta is returned.
	 */
	@Override
	public ServiceMeta serviceMeta() {
		String codeOrName = sysHead.getServiceCode();
		if(StringX.isEmpty(codeOrName))
			codeOrName = sysHead.getServiceName();
			
		return ServiceManager.getServiceMeta(codeOrName);
	}

	@Override
	public Object _getExtended() {
		return extended;
	}

	@Override
	public void setExtended(Object extended) {
		this.extended = extended;
	}

	
	/**
	 * VisitorBreak is caught and dropped here, so a visitor that returns false simply ends the
	 * walk and no error reaches the caller.
	 */
	@Override
	public void visitExSysHeadFields(FieldVisitor visitor) {
		try {
			if(isVersion2)
				visitFields(serviceMeta(), (OsfJsonObject) sysHead.getExFields(), sysHead._getExFieldsMeta(), visitor);
			else
				visitFields(serviceMeta(), (StrictJSONObject) sysHead.getExFields(), sysHead._getExFieldsMeta(), visitor);
		} catch (VisitorBreak vb) {
		}
	}

	@Override
	public void visitExAppHeadFields(FieldVisitor visitor) {
		try {
			if(isVersion2)
				visitFields(serviceMeta(), (OsfJsonObject) appHead.getExFields(), appHead._getExFieldsMeta(), visitor);
			else
				visitFields(serviceMeta(), (StrictJSONObject) appHead.getExFields(), appHead._getExFieldsMeta(), visitor);

		} catch (VisitorBreak vb) {
		}
	}

	@Override
	public void visitBodyFields(FieldVisitor visitor) {
		// Messages built without bodyMeta skip the body walk entirely.
		if(bodyMeta!=null){
			try {
				if(isVersion2)
					visitFields(serviceMeta(), (OsfJsonObject) body, bodyMeta, visitor);
				else
					visitFields(serviceMeta(), (StrictJSONObject) body, bodyMeta, visitor);
			} catch (VisitorBreak vb) {
			}
		}
	}

	/**
	 * This checked exception is used only to unwind the recursive visitFields calls at once when a
	 * visitor asks to stop.
	 */
	private static class VisitorBreak extends Exception {}
	
	/**
	 * Version-2 walk in pre-order: each element is visited before its children. An element is
	 * still passed to the visitor when no child meta exists, with a null meta. For example, the
	 * body {a:{b:1}} visits a, then b.
	 */
	private void visitFields(ServiceMeta serviceMeta, JsonObject json, FieldMeta fm, FieldVisitor visitor) throws VisitorBreak {
		for (JsonElement cjsonEle : json.elementList()) {
			String name = cjsonEle.getName();
			
			FieldMeta childMeta = null;
			if(fm != null)
				childMeta = fm.getChild(name);
			
			Object value = cjsonEle.getValue();
			boolean continues = visitor.visit(serviceMeta, childMeta, cjsonEle);
			if(!continues)
				throw new VisitorBreak();
			
			// The branch depends on the element's actual value type, not on its meta, so nested
			// JSON is descended into even without metadata.
			if (value instanceof JsonObject) {
				JsonObject cJsonObj = (JsonObject) value;
				visitFields(serviceMeta, cJsonObj, childMeta, visitor);
			} else if (value instanceof JsonArray) {
				JsonArray cJsonArray = (JsonArray) value;
				for (JsonElement cele : cJsonArray.elementList()) {
					// Array entries that are not objects cannot be descended into, so they are
					// logged at debug level and skipped. The other entries of the array are still
					// walked.
					if(cele.getValue() instanceof JsonObject)
						visitFields(serviceMeta, (JsonObject) cele.getValue(), childMeta, visitor);
					else
						ARE.getLog(this.getClass()).debug("数组字段 "+name+" 里的值["+cele.getValue()+"]不是JsonObject类型，无法继续遍历 visitor="+visitor.getClass());
				}
			} else if(childMeta != null && (childMeta.isObject() || childMeta.isObjectArray())){
				ARE.getLog(this.getClass()).debug("字段 "+name+" 的值["+value+"]不是Json类型，无法继续遍历 visitor="+visitor.getClass());
			}
		}
	}

	
	/**
	 * Strict walk: unlike the version-2 walk, elements without child meta are skipped with a
	 * warning and never reach the visitor, and recursion is chosen from the meta type, with the
	 * value cast to match it.
	 */
	private void visitFields(ServiceMeta serviceMeta, StrictJSONObject json, FieldMeta fm, FieldVisitor visitor) throws VisitorBreak {
		for (JSONElement cjsonEle : json.getElementTable()) {
			String name = cjsonEle.getName();
			FieldMeta childMeta = fm.getChild(name);
			if(childMeta == null) {
				ARE.getLog(this.getClass()).warn("不应该出现，字段("+name+")找不到对应的FieldMeta");
				continue;
			}
			Object value = cjsonEle.getValue();
			boolean continues = visitor.visit(serviceMeta, childMeta, cjsonEle);
			if(!continues)
				throw new VisitorBreak();
			
			if (childMeta.isObject()) {
				StrictJSONObject cJsonObj = (StrictJSONObject) value;
				visitFields(serviceMeta, cJsonObj, childMeta, visitor);
			} else if (childMeta.isObjectArray()) {
				StrictJSONArray cJsonArray = (StrictJSONArray) value;
				for (JSONElement cele : cJsonArray.getElementTable()) {
					StrictJSONObject cJsonObj = (StrictJSONObject)cele.getValue();
					visitFields(serviceMeta, cJsonObj, childMeta, visitor);
				}
			} else if(childMeta.isPrimitiveArray() || childMeta.isPrimitive()) {
				//简单类型字段无需继续遍历
			}else {
				ARE.getLog(this.getClass()).warn("类型未知："+ childMeta.getType());
			}
		}
	}
	
	/**
	 * The named field must already exist in the body as an object. The BizObject's values are
	 * written into that existing object, which is not replaced.
	 */
	@Override
	public void fillBody(String fieldName, BizObject bo) {
		if(isVersion2){
			OsfJsonObject obj = (OsfJsonObject) getJsonBody().getJson(fieldName);
			obj.setValue(bo);
		}
		else {
			StrictJSONObject obj = (StrictJSONObject) getJSONBody().getValue(fieldName);
			obj.setValue(bo);
		}
	}

	/**
	 * The rows are added to the array field already present in the body. Version 2 uses
	 * putElements and the strict form uses appendElements.
	 */
	@Override
	public void fillBody(String fieldName, List<BizObject> list) {
		if(isVersion2){
			OsfJsonArray array = (OsfJsonArray) getJsonBody().getValue(fieldName);
			array.putElements(list);
		}
		else {
			StrictJSONArray array = (StrictJSONArray) getJSONBody().getValue(fieldName);
			array.appendElements(list);
		}
	}

	/**
	 * Besides filling the array, this records paging counts in the app head. A QueryResult of 20
	 * rows from a total of 135 sets returnRows 20 and totalRows 135, while a plain list of 5 sets
	 * only returnRows 5 and leaves totalRows as it was.
	 */
	@Override
	public void fillBodyAndAppHead(String fieldName, List<BizObject> list) {
		if(isVersion2){
			OsfJsonArray array = (OsfJsonArray) getJsonBody().getValue(fieldName);
			array.putElements(list);
			if(list instanceof QueryResult){
				QueryResult queryResult=(QueryResult)list;
				appHead.setReturnRows(queryResult.size());
				appHead.setTotalRows(queryResult.getTotalCount());
			}
			else {
				appHead.setReturnRows(list.size());
			}
		}
		else {
			StrictJSONArray array = (StrictJSONArray) getJSONBody().getValue(fieldName);
			array.appendElements(list);
			if(list instanceof QueryResult){
				QueryResult queryResult=(QueryResult)list;
				appHead.setReturnRows(queryResult.size());
				appHead.setTotalRows(queryResult.getTotalCount());
			}
			else {
				appHead.setReturnRows(list.size());
			}
		}
	}

	/**
	 * Order matters: head properties are copied with exFields excluded, then each ex-field block
	 * is assigned through setValue. Summary, filter and order fields are copied next, and the body
	 * last. The strict version converts each Json object with Tools.toJSONObject first.
	 */
	@Override
	public void fill(com.velvora.are.bm.ServiceMessage<?> areMsg) throws Exception {
		// 先拷贝除了 exFields之外的SysHead
		Tools.copyProperties(getSysHead(), areMsg.getSysHead(), "exFields");
		// 把 areMsg 的exFields拿出来
		JsonObject newjson = areMsg.getSysHead().getExFields();
		if(isVersion2)
			((OsfJsonObject) getSysHead().getExFields()).setValue(newjson);//交由底层处理字段的赋值
		else
			// 把 areMsg 的exFields 给当前报文的exFields
			((StrictJSONObject) getSysHead().getExFields()).setValue(Tools.toJSONObject(newjson));//交由底层处理字段的赋值

		// 拷贝AppHead
		com.velvora.are.bm.AppHead clientAppHead = areMsg.getAppHead();
		AppHead<?> serverAppHead = getAppHead();
		Tools.copyProperties(serverAppHead, clientAppHead, "summaryFields", "exFields");
		JsonObject newjson2 = clientAppHead.getExFields();
		if(isVersion2)
			((OsfJsonObject) getAppHead().getExFields()).setValue(newjson2);//交由底层处理字段的赋值
		else
			((StrictJSONObject) getAppHead().getExFields()).setValue(Tools.toJSONObject(newjson2));//交由底层处理字段的赋值
		
		//拷贝 合计字段信息
		if (clientAppHead.getSummaryFields() != null) {
			// Each summary value is read as a double and added under its element name.
			for (DataElement de : clientAppHead.getSummaryFields()) {
				serverAppHead.addSummaryField(de.getName(), de.getDouble());
			}
		}

		//拷贝 过滤字段信息
		Json filterFields = (Json) clientAppHead.getExFields().getValue("filterFields");
		if(filterFields!=null){
			for (JsonElement ele : filterFields.elementList()) {
				Json ffJson = (Json) ele.getValue();
				FilterField ff = new FilterField((String)ffJson.getValue("name"),
												 (String)ffJson.getValue("startValue"),
												 (String)ffJson.getValue("endValue"),
												 ffJson.getInt("option"));
				serverAppHead.getFilterFields().add(ff);
			}
		}

		//拷贝 排序字段信息
		Json orderFields = (Json) clientAppHead.getExFields().getValue("orderFields");
		if(orderFields!=null){
			for (JsonElement ele : orderFields.elementList()) {
				Json ofJson = (Json) ele.getValue();
				// The asc value is cast straight to Boolean, so it must already be stored as a
				// boolean in the client JSON.
				OrderField of = new OrderField((String)ofJson.getValue("name"),(Boolean) ofJson.getValue("asc"));
				serverAppHead.getOrderFields().add(of);
			}
		}

		// 拷贝Body
		if(isVersion2)
			getJsonBody().setValue((JsonObject)areMsg.getBody());//交由底层处理字段的赋值
		else
			getJSONBody().setValue(Tools.toJSONObject((JsonObject) areMsg.getBody()));//交由底层处理字段的赋值
	}	

	/**
	 *转换为ARE的ServiceMessage对象
	 */
	@Override
	public com.velvora.are.bm.ServiceMessage<?> toClientServiceMessage() throws Exception{
		// Conversion is a round trip through JSON text: the packer serialises this message, and
		// the client decoder parses it using the configured date-time format.
		JSONPacker p = new JSONPacker();
		String json = p.pack(this, null);
		return ServiceMessageTools.decodeJson(json, OSFManager.getOSFConfig().getDateTimeFormat());
	}
	
	/**
	 * 获取当前上下文
	 */
	@Override
	public OSFContext context() {
		return OSFContext.getContext();
	}

	public static BaseServiceMessage<?> createRequestMessage(ServiceMeta meta, OSFContext session) {
		return createRequestMessage(meta);
	}
	
	/**
	 * 设置自由体
	 */
	@Override
	public OsfJsonObject setFreeBody(JsonObject freeBody) {
		// The strict-match setting is carried over only from an existing version-2 body; otherwise
		// it stays null.
		Boolean fieldTypeStrictMatch = null;
		if(body != null && isVersion2)
			fieldTypeStrictMatch = getJsonBody().getFieldTypeStrictMatch();

		// bodyMeta must be non-null here, which only the meta-based constructor guarantees. The
		// free body keeps the body's name and children but is typed JSON.
		FieldMeta freeMeta = new FieldMeta();
		freeMeta.setName(bodyMeta.getName());
		freeMeta.setType("JSON");
		freeMeta.setChildren(bodyMeta.getChildren());

		// The body is always replaced with an OsfJsonObject, whatever isVersion2 says.
		OsfJsonObject sj = OsfJsonObject.createObject(null, freeMeta);
		sj.setFieldTypeStrictMatch(fieldTypeStrictMatch);
		sj.setValue(freeBody);
		body = (T)sj;
		return (OsfJsonObject) body;
	}

	/**
	 * 以StrictJSONObject形式返回报文体
	 */
	private StrictJSONObject getJSONBody() {
		return (StrictJSONObject) body;
	}

	/**
	 * 以OsfJsonObject形式返回报文体
	 */
	private OsfJsonObject getJsonBody() {
		return (OsfJsonObject) body;
	}
}
