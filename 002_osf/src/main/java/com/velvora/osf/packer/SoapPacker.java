/*
 * Converts service messages to and from SOAP XML text. pack builds a DOM envelope whose Body holds
 * one osf-prefixed "<serviceId>Response" element with sysHead, appHead and resBody children, then
 * serializes it with indentation in the session's server encoding. unpack parses the XML, derives
 * the service name from the Body's first child and the session's "UrlPathInfo" attribute, creates
 * an empty request message from that service's ServiceMeta, and fills its heads and reqBody from
 * the XML. Each conversion exists twice: one for version-2 JSON (OsfJsonObject) and one for strict
 * JSON, chosen by ServiceMeta.isVersion2(). FieldMeta trees decide which fields are written or
 * read, and which string fields are treated as dates.
 */
package com.velvora.osf.packer;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.JsonArray;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.are.util.json.JSONElement;
import com.velvora.are.util.json.JSONObject;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.message.AppHead;
import com.velvora.osf.message.BaseServiceMessage;
import com.velvora.osf.message.OsfJsonArray;
import com.velvora.osf.message.OsfJsonObject;
import com.velvora.osf.message.StrictJSONArray;
import com.velvora.osf.message.StrictJSONObject;
import com.velvora.osf.message.SysHead;
import com.velvora.osf.tool.Tools;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SoapPacker implements StringPayloadPacker {
	
	/**
	 * Namespace URI declared for the "osf" prefix on the response element.
	 */
	private String osfns;
	/**
	 * Date pattern used on the XML side when dateTypeEnabled is true; dateFormat is the pattern
	 * used inside the JSON message.
	 */
	private static String wsDateFormat = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Read from the OSF configuration once, when the instance is created.
	 */
	private String dateFormat = OSFManager.getOSFConfig().getDateTimeFormat();
	/**
	 * Namespace URI declared for the "se" prefix on the envelope root.
	 */
	private String envUri = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * When true, dates are rewritten between dateFormat and wsDateFormat in both directions; when
	 * false, date strings pass through unchanged and head dates use dateFormat.
	 */
	private boolean dateTypeEnabled = false;
	
	/**
	 * @param osfns webservice命名空间
	 * @param dateTypeEnabled 为true时日期字段按webservice日期格式(yyyy-MM-dd'T'HH:mm:ss)转换
	 */
	public SoapPacker(String osfns,boolean dateTypeEnabled){
		this.osfns = osfns;
		this.dateTypeEnabled = dateTypeEnabled;
	}

	/**
	 * Serializes a response message; element order in the output is sysHead, appHead, resBody. Any
	 * failure, including a wrong body type for the meta's version, is rethrown as OSFException
	 * code 30.
	 */
	@Override
	public String pack(OsfServiceMessage<?> message, OSFContext session) throws OSFException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder parser = dbf.newDocumentBuilder();
			Document doc = parser.newDocument();
			
			// Elements are created without namespace support; the prefixes are part of the tag
			// names and are bound only by the xmlns attributes set below, which appear in the
			// serialized text.
			Element root = doc.createElement("se:Envelope");
			doc.appendChild(root);
			root.setAttribute("xmlns:se",envUri);
			
			// For example, a service code "queryAcct" gives the element "osf:queryAcctResponse".
			String respName = getServiceId(message)+"Response";
			
			Element eleResp = (Element)root.appendChild(doc.createElement("se:Body")).appendChild(doc.createElement("osf:"+respName));
			eleResp.setAttribute("xmlns:osf", osfns);
			SysHead<?> sysHead = message.getSysHead();
			AppHead<?> appHead = message.getAppHead();
			ServiceMeta meta = message.serviceMeta();
			packSysHead(sysHead, eleResp, "sysHead",meta.isVersion2());
			packAppHead(appHead, eleResp, "appHead",meta.isVersion2());
			Element eleBody = (Element) eleResp.appendChild(doc.createElement("resBody"));
			// The body's concrete JSON class must match the meta version, otherwise the cast
			// throws and is reported as a pack failure.
			if(meta.isVersion2()){
				json2Element((OsfJsonObject)message.getBody(), eleBody, meta.getResponseBodyMeta());
			}else{
				json2Element((StrictJSONObject)message.getBody(), eleBody, meta.getResponseBodyMeta());
			}
			
			//生成xml字符串
			TransformerFactory tFactory = TransformerFactory.newInstance();
			// The transformer factory is passed to Tools.handleXeei before any Transformer is
			// created from it.
			Tools.handleXeei(tFactory);
			// Some TransformerFactory implementations reject the "indent-number" attribute with an
			// exception; it is ignored so output is still produced, only with that
			// implementation's default indent width.
			try{
				tFactory.setAttribute("indent-number", 2); 
			}catch(Exception e){}
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, session.getServerEncoding());
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			StringWriter sr = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(sr));
			
			return sr.toString();
			
		} catch (Exception e) {
			throw new OSFException(30,e,"SOAP pack:"+e.getMessage());
		} 
	}

	/**
	 * Uses the service code unless StringX.isEmpty reports it empty, then falls back to the
	 * service name.
	 */
	private String getServiceId(OsfServiceMessage<?> message) {
		if(!StringX.isEmpty(message.getSysHead().getServiceCode()))
			return message.getSysHead().getServiceCode();
		else
			return message.getSysHead().getServiceName();
	}
	
	/**
	 * Writes the fixed head fields as child elements and then appends the head's extra fields
	 * after them. A null text value yields an empty element, except requestTime and responseTime,
	 * which are omitted when null. Tag names must stay in step with unpackSysHead.
	 */
	private void packSysHead(SysHead<?> head,Element eleReturn,String headName,boolean isNewJson) throws OSFException{
		Element e = (Element)eleReturn.appendChild(eleReturn.getOwnerDocument().createElement(headName));
		e.appendChild(e.getOwnerDocument().createElement("serviceCode")).setTextContent(head.getServiceCode());
		e.appendChild(e.getOwnerDocument().createElement("serviceName")).setTextContent(head.getServiceName());
		e.appendChild(e.getOwnerDocument().createElement("clientSystemId")).setTextContent(head.getClientSystemId());
		e.appendChild(e.getOwnerDocument().createElement("serverSystemId")).setTextContent(head.getServerSystemId());
		e.appendChild(e.getOwnerDocument().createElement("serviceMode")).setTextContent(head.getServiceMode()+"");
		if(head.getRequestTime() != null){
			e.appendChild(e.getOwnerDocument().createElement("requestTime")).setTextContent(date2String(head.getRequestTime()));
		}
		if(head.getResponseTime() != null){
			e.appendChild(e.getOwnerDocument().createElement("responseTime")).setTextContent(date2String(head.getResponseTime()));
		}
		e.appendChild(e.getOwnerDocument().createElement("terminalAddress")).setTextContent(head.getTerminalAddress());
		e.appendChild(e.getOwnerDocument().createElement("terminalType")).setTextContent(head.getTerminalType());
		e.appendChild(e.getOwnerDocument().createElement("clientLocale")).setTextContent(head.getClientLocale());
		e.appendChild(e.getOwnerDocument().createElement("orgId")).setTextContent(head.getOrgId());
		e.appendChild(e.getOwnerDocument().createElement("userId")).setTextContent(head.getUserId());
		e.appendChild(e.getOwnerDocument().createElement("responseCode")).setTextContent(head.getResponseCode());
		e.appendChild(e.getOwnerDocument().createElement("responseMessage")).setTextContent(head.getResponseMessage());
		e.appendChild(e.getOwnerDocument().createElement("operationId")).setTextContent(head.getOperationId());
		// Extra fields are written with the head's own field meta, so only fields defined there
		// appear.
		if(isNewJson){
			json2Element((OsfJsonObject)head.getExFields(),e, head._getExFieldsMeta());
		}else{
			json2Element((StrictJSONObject)head.getExFields(),e, head._getExFieldsMeta());
		}
	}
	
	/**
	 * Same scheme as packSysHead for the application head; numeric fields are written as their
	 * decimal text. Tag names, including the lower-case "responseSerialno", must match
	 * unpackAppHead.
	 */
	private void packAppHead(AppHead<?> head,Element eleReturn,String headName,boolean isNewJson) throws OSFException{
		Element e = (Element)eleReturn.appendChild(eleReturn.getOwnerDocument().createElement(headName));
		e.appendChild(e.getOwnerDocument().createElement("requestSerialNo")).setTextContent(head.getRequestSerialNo());
		e.appendChild(e.getOwnerDocument().createElement("responseSerialno")).setTextContent(head.getResponseSerialno());
		e.appendChild(e.getOwnerDocument().createElement("serviceType")).setTextContent(head.getServiceType()+"");
		e.appendChild(e.getOwnerDocument().createElement("reversalSerialNo")).setTextContent(head.getReversalSerialNo());
		e.appendChild(e.getOwnerDocument().createElement("summaryFlag")).setTextContent(head.getSummaryFlag()+"");
		e.appendChild(e.getOwnerDocument().createElement("firstRow")).setTextContent(head.getFirstRow()+"");
		e.appendChild(e.getOwnerDocument().createElement("maxRows")).setTextContent(head.getMaxRows()+"");
		e.appendChild(e.getOwnerDocument().createElement("totalRows")).setTextContent(head.getTotalRows()+"");
		e.appendChild(e.getOwnerDocument().createElement("returnRows")).setTextContent(head.getReturnRows()+"");
		if(isNewJson){
			json2Element((OsfJsonObject)head.getExFields(),e, head._getExFieldsMeta());
		}else{
			json2Element((StrictJSONObject)head.getExFields(),e, head._getExFieldsMeta());
		}
		
	}
	
	
	

	/**
	 * Writes each field of a version-2 JSON object as a child element. Type 4 values are recursed
	 * into as objects and type 5 values are read as arrays; any other type is written as text
	 * through toEleContent. A field with no FieldMeta is skipped with a debug log. An object field
	 * whose meta says free JSON is also skipped.
	 */
	private void json2Element(JsonObject json, Element e, FieldMeta fm) throws OSFException {
		for(com.velvora.are.lang.Element jsonEle:json.elementList()){
			String name = jsonEle.getName();
			FieldMeta childMeta = fm.getChild(name);
			if(childMeta == null){
				ARE.getLog(getClass()).debug("webservice 中字段都是需要显示定义的，忽略未配置字段："+name);
				continue;
			}
			byte type = ((JsonElement)jsonEle).getType();
			Object value = jsonEle.getValue();
			if(type == 4){
				if(childMeta.isJson()){
					ARE.getLog(getClass()).debug("webservice 中字段都是需要显示定义的，忽略自由json类型字段："+name);
					continue;
				}
				Element childEle = e.getOwnerDocument().createElement(name);				
				e.appendChild(childEle);
				JsonObject jsonObj = (JsonObject) value;
				json2Element(jsonObj,childEle,childMeta);
			}else if(type == 5){
				JsonArray jsonArray = (JsonArray)value;
				List<JsonElement> elementTable = jsonArray.elementList();
				if(elementTable.size()>0){
					JsonElement firstElementInList = elementTable.get(0);
					for(JsonElement jeInObj : elementTable){
						Element childEle = e.getOwnerDocument().createElement(name);
						e.appendChild(childEle);	
						// Only the first item's type decides how every item is handled. Nested
						// items reuse the array field's own meta as their parent meta.
						if(firstElementInList.getType() == 4 || firstElementInList.getType() == 5){
							JsonObject jsonInObj = (JsonObject) jeInObj.getValue();											
							json2Element(jsonInObj,childEle,childMeta);
						}else{
							Object v2 = jeInObj.getValue();
							String strValue = toEleContent(v2,childMeta);									
							childEle.setTextContent(strValue);
						}
					}
				}
			}else{
				Element childEle = e.getOwnerDocument().createElement(name);	
				e.appendChild(childEle);		
				String strValue = toEleContent(value,childMeta);				
				childEle.setTextContent(strValue);			
			}
		}		
	}

	/**
	 * Strict-JSON counterpart of the method above. Here a field without FieldMeta throws a
	 * RuntimeException instead of being skipped, and there is no free-JSON check. Array values are
	 * held as a JSONObject whose element table lists the items.
	 */
	private void json2Element(JSONObject json, Element e, FieldMeta fm) throws OSFException {
		for(com.velvora.are.lang.Element jsonEle:json.getElementTable()){
			String name = jsonEle.getName();
			FieldMeta childMeta = fm.getChild(name);
			if(childMeta == null){
				throw new RuntimeException("没有找到FieldMeta:"+ name);
			}
			byte type = ((JSONElement)jsonEle).getType();
			Object value = jsonEle.getValue();
			if(type == 4){
				Element childEle = e.getOwnerDocument().createElement(name);				
				e.appendChild(childEle);
				JSONObject jsonObj = (JSONObject) value;
				json2Element(jsonObj,childEle,childMeta);
			}else if(type == 5){
				JSONObject jsonArray = (JSONObject)value;
				List<JSONElement> elementTable = jsonArray.getElementTable();
				if(elementTable.size()>0){
					JSONElement firstElementInList = elementTable.get(0);
					for(JSONElement jeInObj : elementTable){
						Element childEle = e.getOwnerDocument().createElement(name);
						e.appendChild(childEle);	
						if(firstElementInList.getType() == 4 || firstElementInList.getType() == 5){
							JSONObject jsonInObj = (JSONObject) jeInObj.getValue();											
							json2Element(jsonInObj,childEle,childMeta);
						}else{
							Object v2 = jeInObj.getValue();
							String strValue = toEleContent(v2,childMeta);									
							childEle.setTextContent(strValue);
						}
					}
				}
			}else{
				Element childEle = e.getOwnerDocument().createElement(name);	
				e.appendChild(childEle);		
				String strValue = toEleContent(value,childMeta);				
				childEle.setTextContent(strValue);			
			}
		}		
	}

	
	/**
	 * Finds the first element child of the root whose tag contains ":Body", so a prefix is
	 * required. It takes that element's first child name, strips any prefix, then builds a dotted
	 * service name from pathInfo. Returns null when pathInfo is empty.
	 */
	private String getServiceName(Document doc, String pathInfo) throws Exception{
		String name = "";
		try{
		NodeList list = doc.getDocumentElement().getChildNodes();
		for(int i=0;i<list.getLength();i++){
			Node node = list.item(i);
			if(node instanceof Element){
				Element ele = (Element) node;
				if(ele.getTagName().contains(":Body")){
					name = new com.velvora.are.util.xml.Element(ele).getChildren().get(0).getName();
					break;
				}
			}
		}
		
		}catch(NullPointerException ne){
			throw new OSFException(30, ne, "Can't get Body-->XXXRequest tag");
		}
		if(name.contains(":")){
			int index = name.indexOf(":");
			name = name.substring(index+1, name.length());
		}
		// The assert is only checked when assertions are enabled. The code below still cuts the
		// last 7 characters, the length of "Request", in every case.
		assert name.endsWith("Request");
		if(!StringX.isEmpty(pathInfo)){//urlPathInfo不为空
			// The leading part of the request name is assumed to equal the path without slashes
			// and is skipped by length only. For example, pathInfo "/acct" with "acctQueryRequest"
			// gives len 4, method "Query", and the result "acct.query". With "/a/b" the prefix
			// becomes "a.b.".
			int len = pathInfo.replace("/", "").length();	
			String method = name.substring(len, name.length()-7);
			name = pathInfo.substring(1).replace('/', '.')+"."+lowerFirstChar(method);
			return name;
		}else{
			return null;
		}
		
	}

	/**
	 * Lower-cases only the first character, for example "Query" becomes "query". An empty string
	 * makes charAt(0) throw.
	 */
	private String lowerFirstChar(String str) {
		StringBuilder sb = new StringBuilder(str);
		char c = sb.charAt(0);
		sb.deleteCharAt(0);
		sb.insert(0, Character.toLowerCase(c));
		return sb.toString();
		
	}

	/**
	 * Parses a SOAP request into a new request message. Every failure, including the OSFExceptions
	 * thrown inside, is rewrapped by the final catch as code 30 with an "Unpack SOAP:" message.
	 */
	@Override
	public OsfServiceMessage<?> unpack(String strXML, OSFContext session)
			throws OSFException {

		try {
			// The path info must be set on the session before unpacking; it is part of how the
			// service is resolved.
			String urlPathInfo = session.getAttribute("UrlPathInfo");
			if(urlPathInfo == null)
				throw new OSFException(30,"解包环境参数没有UrlPathInfo");
			
			StringReader sr = new StringReader(strXML);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The parser factory is passed to Tools.handleXeei before the builder is created from
			// it.
			Tools.handleXeei(dbf);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			
			Document doc = builder.parse(new InputSource(sr));	
				
			String serviceName  = getServiceName(doc, urlPathInfo);
			// getServiceName returns null only when the path info is empty.
			if(serviceName == null){
				throw new OSFException(41);
			}
			ServiceMeta meta = ServiceManager.getServiceMeta(serviceName);
			if(meta == null){
				throw new OSFException(42, serviceName);
			}
			
			// The created message already holds the expected fields; the element2Json methods only
			// fill fields that exist there and ignore other XML elements.
			OsfServiceMessage<?> serviceMessage = BaseServiceMessage.createRequestMessage(meta);
			
			com.velvora.are.util.xml.Element reqEle = null;
			try{
			NodeList list = doc.getDocumentElement().getChildNodes();
			for(int i=0;i<list.getLength();i++){
				Node node = list.item(i);
				if(node instanceof Element){
					Element ele = (Element) node;
					if(ele.getTagName().contains(":Body")){
						reqEle = new com.velvora.are.util.xml.Element(ele).getChildren().get(0);
						break;
					}
				}
			}
			// Forces a NullPointerException when no Body element was found, so that case is
			// reported with the specific message below.
			reqEle.getName();//未找到请求节点时抛出NullPointerException
			}catch(NullPointerException ne){
				throw new OSFException(30, ne, "Cann't get Body-->XXXRequest tag");
			}
			boolean isNewJson = meta.isVersion2();
			//解sysHead
			com.velvora.are.util.xml.Element eSysHead = reqEle.getChild("sysHead");
			unpackSysHead(serviceMessage.getSysHead(), eSysHead,isNewJson);
			//解appHead
			com.velvora.are.util.xml.Element eAppHead = reqEle.getChild("appHead");
			unpackAppHead(serviceMessage.getAppHead(),eAppHead,isNewJson);
			//解reqBody
			com.velvora.are.util.xml.Element eBody = reqEle.getChild("reqBody");
			
			if(isNewJson){
				element2Json(eBody, (OsfJsonObject)serviceMessage.getBody(), meta.getRequestBodyMeta());
			}else{
				element2Json(eBody, (StrictJSONObject)serviceMessage.getBody(), meta.getRequestBodyMeta());
			}
			return serviceMessage;
		} catch (Exception e) {
			throw new OSFException(30, e,"Unpack SOAP:"+e.getMessage());
		}

	}

	
	/**
	 * Copies each head field only when its child element has text, so absent tags keep the
	 * message's defaults. serviceCode and serviceName are not read here. Extra fields are then
	 * read from the same element, so they sit beside the fixed fields.
	 */
	private void unpackSysHead(SysHead<?> sysHead,
			 com.velvora.are.util.xml.Element e,boolean isNewJson) {
		if(e == null)
			return;
		if(e.getChildTextTrim("clientSystemId") != null)
			sysHead.setClientSystemId( e.getChildTextTrim("clientSystemId"));
		if(e.getChildTextTrim("serverSystemId") != null)
			sysHead.setServerSystemId( e.getChildTextTrim("serverSystemId"));
		if(e.getChildTextTrim("serviceMode") != null)
			sysHead.setServiceMode( toInt( e.getChildTextTrim("serviceMode")));
		if(e.getChildTextTrim("requestTime") != null)
			sysHead.setRequestTime( parseDate( e.getChildTextTrim("requestTime")));
		if(e.getChildTextTrim("responseTime") != null)
			sysHead.setResponseTime( parseDate( e.getChildTextTrim("responseTime")));
		if(e.getChildTextTrim("terminalAddress") != null)
			sysHead.setTerminalAddress( e.getChildTextTrim("terminalAddress"));
		if(e.getChildTextTrim("terminalType") != null)
			sysHead.setTerminalType( e.getChildTextTrim("terminalType"));
		if(e.getChildTextTrim("clientLocale") != null)
			sysHead.setClientLocale( e.getChildTextTrim("clientLocale"));
		if(e.getChildTextTrim("orgId") != null)
			sysHead.setOrgId( e.getChildTextTrim("orgId"));
		if(e.getChildTextTrim("userId") != null)
			sysHead.setUserId( e.getChildTextTrim("userId"));
		if(e.getChildTextTrim("responseCode") != null)
			sysHead.setResponseCode( e.getChildTextTrim("responseCode"));
		if(e.getChildTextTrim("responseMessage") != null)
			sysHead.setResponseMessage( e.getChildTextTrim("responseMessage"));
		if(e.getChildTextTrim("operationId") != null)
			sysHead.setOperationId( e.getChildTextTrim("operationId"));
		if(isNewJson){
			element2Json(e, (OsfJsonObject)sysHead.getExFields(), sysHead._getExFieldsMeta());
		}else{
			element2Json(e, (StrictJSONObject)sysHead.getExFields(), sysHead._getExFieldsMeta());
		}
		
	}

	/**
	 * Same scheme as unpackSysHead; numeric fields go through toInt, so unparseable text becomes
	 * 0.
	 */
	private void unpackAppHead(AppHead<?> appHead,
			com.velvora.are.util.xml.Element e,boolean isNewJson) {	
		if(e == null)
			return;
		if(e.getChildTextTrim("requestSerialNo") != null)
			appHead.setRequestSerialNo(e.getChildTextTrim("requestSerialNo"));
		if(e.getChildTextTrim("responseSerialno") != null)
			appHead.setResponseSerialno(e.getChildTextTrim("responseSerialno"));
		if(e.getChildTextTrim("serviceType") != null)
			appHead.setServiceType(toInt(e.getChildTextTrim("serviceType")));
		if(e.getChildTextTrim("reversalSerialNo") != null)
			appHead.setReversalSerialNo(e.getChildTextTrim("reversalSerialNo"));
		if(e.getChildTextTrim("summaryFlag") != null)
			appHead.setSummaryFlag(toInt(e.getChildTextTrim("summaryFlag")));
		if(e.getChildTextTrim("firstRow") != null)
			appHead.setFirstRow(toInt(e.getChildTextTrim("firstRow")));
		if(e.getChildTextTrim("maxRows") != null)
			appHead.setMaxRows(toInt(e.getChildTextTrim("maxRows")));
		if(e.getChildTextTrim("totalRows") != null)
			appHead.setTotalRows(toInt(e.getChildTextTrim("totalRows")));
		if(e.getChildTextTrim("returnRows") != null)
			appHead.setReturnRows(toInt(e.getChildTextTrim("returnRows")));
		if(isNewJson){
			element2Json(e, (OsfJsonObject)appHead.getExFields(), appHead._getExFieldsMeta());
		}else{
			element2Json(e, (StrictJSONObject) appHead.getExFields(), appHead._getExFieldsMeta());
		}
		
	}
	
	/**
	 * Fills a version-2 JSON object from child elements, driven by the JSON's own field list
	 * rather than by the XML. A field without FieldMeta throws. A field with no matching child
	 * element keeps its current value.
	 */
	private void element2Json(com.velvora.are.util.xml.Element element,OsfJsonObject json,FieldMeta fm){
		if(json == null || element == null)
			return;
		for(JsonElement je:json.elementList()){
			String fieldName = je.getName();
			FieldMeta childMeta = fm.getChild(fieldName);
			if(childMeta == null){
				throw new RuntimeException("没有找到FieldMeta:"+ fieldName);
			}
			Object value = je.getValue();
			//获取该节点下所有名称为fieldName的子节点
			List<com.velvora.are.util.xml.Element> eChildList = element.getChildren(fieldName); 
			if(eChildList.size() == 0){
				continue;
			}
			byte type = je.getType();
			// For objects and scalars only the first matching child is used; later duplicates are
			// ignored.
			if(type == 4){
				com.velvora.are.util.xml.Element eChild = eChildList.get(0);
				//为json类型时，遍历element的子节点，递归获取所有子属性
				element2Json(eChild, (OsfJsonObject) value,childMeta);
			}else if(type == 5){
				// Every repeated child becomes one array entry. For object entries, newElement
				// supplies a fresh object that is then filled recursively. Scalar entries are
				// appended only when the child has text.
				OsfJsonArray array = (OsfJsonArray) value;
				for(com.velvora.are.util.xml.Element eGrand:eChildList){
					if(array.getElementType() == 4){
						OsfJsonObject obj = (OsfJsonObject) array.newElement().getValue();
						element2Json(eGrand, obj,childMeta);
					}else{
						JsonElement ele = new JsonElement(array.getElementType());
						String strValue = eGrand.getTextTrim();
						if(strValue != null){
							Object v = toJSONEleValue(array.getElementType(), strValue,childMeta);
							ele.setValue(v);
							array.putElement(ele);
						}		
					}
				}
			}else{
				com.velvora.are.util.xml.Element eChild = eChildList.get(0);
				String strValue = eChild.getTextTrim();
				if(strValue != null){
					Object v = toJSONEleValue(type, strValue,childMeta);
					je.setValue(v);
				}
			}
		}
	}
	
	/**
	 * Strict-JSON counterpart of the method above with the same rules; object entries come from
	 * appendNewElement and scalars are added with add.
	 */
	private void element2Json(com.velvora.are.util.xml.Element element,StrictJSONObject json,FieldMeta fm){
		if(json == null || element == null)
			return;
		for(JSONElement je:json.getElementTable()){
			String fieldName = je.getName();
			FieldMeta childMeta = fm.getChild(fieldName);
			if(childMeta == null){
				throw new RuntimeException("没有找到FieldMeta:"+ fieldName);
			}
			Object value = je.getValue();
			List<com.velvora.are.util.xml.Element> eChildList = element.getChildren(fieldName);
			if(eChildList.size() == 0){
				continue;
			}
			byte type = je.getType();
			if(type == 4){
				com.velvora.are.util.xml.Element eChild = eChildList.get(0);
				element2Json(eChild, (StrictJSONObject) value,childMeta);
			}else if(type == 5){
				StrictJSONArray strictArray = (StrictJSONArray) value;
				for(com.velvora.are.util.xml.Element eGrand:eChildList){
					if(strictArray.getElementType() == 4){
						StrictJSONObject obj = (StrictJSONObject) strictArray.appendNewElement().getValue();
						element2Json(eGrand, obj,childMeta);
					}else{
						JSONElement ele = new JSONElement(strictArray.getElementType());
						String strValue = eGrand.getTextTrim();
						if(strValue != null){
							Object v = toJSONEleValue(strictArray.getElementType(),strValue,childMeta);
							ele.setValue(v);
							strictArray.add(ele);
						}
					}
				}
			}else{
				com.velvora.are.util.xml.Element eChild = eChildList.get(0);
				String strValue = eChild.getTextTrim();
				if(strValue != null){
					Object v = toJSONEleValue(type, strValue,childMeta);
					je.setValue(v);
				}
			}
		}
	}


	/**
	 * Turns trimmed XML text into a JSON value by element type. Type 1 yields a double when the
	 * text contains a dot and an int otherwise, for example "12.5" gives 12.5 and "12" gives 12,
	 * while "1e5" or "abc" give 0. Type 2 is boolean and type 3 always gives null.
	 */
	private Object toJSONEleValue(byte type, String strValue,FieldMeta fm) {
		if(type == 1){
			if(strValue.contains(".")){
				return toDouble(strValue);
			}else{
				return toInt(strValue);
			}
			
		}else if(type == 2){
			return toBoolean(strValue); 
		}else if(type == 0){
			// For date fields with conversion on, text is first parsed as wsDateFormat, then by
			// StringX.parseDate, and then reformatted to dateFormat. If no date results, the
			// original text is kept.
			if(fm.isDate() && dateTypeEnabled){
				Date d = null;
				try {
			        d = new SimpleDateFormat(wsDateFormat).parse(strValue);
				} catch (Exception e) {
					d = StringX.parseDate(strValue);
				}
				if(d != null){
					return new SimpleDateFormat(dateFormat).format(d);
				}
			}
			return strValue;
		}else if(type == 3){
			return null;
		}else{
			ARE.getLog(getClass()).error("编程错误toJSONEleValue");
			return null;
		}
	}

	/**
	 * Null or empty values become empty text. For date fields with conversion on, the reverse of
	 * toJSONEleValue applies: the text is parsed as dateFormat or by StringX.parseDate and written
	 * as wsDateFormat. The original text is kept when parsing yields nothing.
	 */
	private String toEleContent(Object value,FieldMeta fm) {
		if(value == null || value.toString().isEmpty()) return "";
		if(value instanceof String && fm.isDate() && dateTypeEnabled){
			Date d = null;
			try {
		        d = new SimpleDateFormat(dateFormat).parse(value.toString());
			} catch (Exception e) {
				d = StringX.parseDate(value.toString());
			}
			if(d != null){
				return new SimpleDateFormat(wsDateFormat).format(d);
			}
		}
		return value.toString();
	}

	/**
	 * Parses head dates with the pattern that date2String writes, falling back to
	 * StringX.parseDate. If that fallback also throws, it logs at debug and returns null.
	 */
	private Date parseDate(String strDate) {
        if(strDate == null)
            return null;
        try{
            String format = dateTypeEnabled ? wsDateFormat : dateFormat;
            return new SimpleDateFormat(format).parse(strDate);
        }catch(Exception e){
        	try{
        		return StringX.parseDate(strDate);
        	}catch(Exception e1){
        		ARE.getLog(getClass()).debug(e1);
        		return null;
        	}
        }
    }
	
	/**
	 * Formats head dates with wsDateFormat when conversion is on, otherwise with the configured
	 * dateFormat.
	 */
	private String date2String(Date date){
		if(date == null)
			return "";
        String format = dateTypeEnabled ? wsDateFormat : dateFormat;
        return new SimpleDateFormat(format).format(date);
	}
	
	/**
	 * Returns 0 for any unparseable text, including empty text and values beyond the int range
	 * such as "3000000000".
	 */
	private int toInt(String s){
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Returns 0 for unparseable text, for example "1,5".
	 */
	private double toDouble(String s){
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	
	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; every other string
	 * gives false.
	 */
	private boolean toBoolean(String s){
		try {
			return Boolean.parseBoolean(s);
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
