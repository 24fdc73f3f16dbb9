/*
 * Builds one WSDL 1.1 document, returned as a string, from a list of ServiceMeta entries.
 * genWSDLXml first groups the entries with findMetas. Entries that carry a doNo go into a single
 * OWService group; the rest are grouped by their package segment after a root prefix. It then
 * builds a DOM with one shared head-type schema. Per group it adds a portType, a binding and a
 * service, and per entry it adds a schema, two messages and one operation. Every builder appends
 * to the same Document and writes attribute values with the osf and msg prefixes declared on the
 * root, so references resolve only through those declarations.
 */
package com.velvora.osf.manager;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.tool.Tools;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 根据 ServiceMeta 元数据生成 WSDL 内容。
 */
@SuppressWarnings("unused")
public class WSDLGenerator {
	/**
	 * Group key under which findMetas collects every entry with a doNo; genWSDLXml then prefixes
	 * it with pkgPrefix and turns it into a port type name like any package key.
	 */
	private static final String owServicePortType = "OWService";
	/**
	 * When false, findMetas drops entries with a doNo, so no OWService port type is produced; the
	 * constructor always overwrites this default.
	 */
	private boolean exportOW = true;
	private String rootTargetNamespace;// 以 / 结尾
	/**
	 * URL prefix for each soap address; the constructor makes it end with a slash so buildService
	 * can join a slash path to it directly.
	 */
	private String wsPath;
	/**
	 * Passed to FieldMeta.getWSType for primitive fields and primitive arrays.
	 */
	private boolean dateTypeEnabled;

	/**
	 * 构造函数
	 * 
	 * @param exportOW             是否生成原生的 OWService
	 * @param wsPath               webservice服务对外发布的url前缀，如
	 *                             http://localhost:8080/wsServer/
	 * @param rootTargetNamespace  命名空间的根
	 * @param dateTypeEnabled      是否显示时间类型，false使用String类型替代
	 */
	public WSDLGenerator(boolean exportOW, String wsPath, String rootTargetNamespace, boolean dateTypeEnabled) {
		this.exportOW = exportOW;
		this.dateTypeEnabled = dateTypeEnabled;
		// Empty values are only logged; construction still continues.
		if (StringX.isEmpty(rootTargetNamespace)) {
			ARE.getLog(getClass()).error("WSDLGenerator生成的WSDL不完整，没有配置wsTargetNamespace");
		}
		if (StringX.isEmpty(wsPath)) {
			ARE.getLog(getClass()).error("WSDLGenerator生成的WSDL不完整，没有配置wsDeployePath");
		}
		// Null stays null; otherwise a missing slash is added, e.g. root "ns" becomes "ns/", so
		// later concatenation yields "ns/service" and "ns/message".
		if (rootTargetNamespace != null && !rootTargetNamespace.endsWith("/")) {
			rootTargetNamespace = rootTargetNamespace + "/";
		}
		if (wsPath != null && !wsPath.endsWith("/")) {
			wsPath = wsPath + "/";
		}
		this.rootTargetNamespace = rootTargetNamespace;
		this.wsPath = wsPath;
	}

	/**
	 * 生成 wsdl 内容
	 * 
	 * @param pkgPrefix     根包名约束
	 * @param myServerMetas 输入的所有涉及的ServiceMeta元数据
	 * @return 返回的WSDL内容；没有匹配的服务时返回 null
	 */
	public String genWSDLXml(String pkgPrefix, List<ServiceMeta> myServerMetas) throws Exception {
		Map<String, List<ServiceMeta>> metasByGroup = findMetas(pkgPrefix, myServerMetas);
		// No matching entry at all gives null rather than an empty WSDL.
		if (metasByGroup.size() == 0) {
			return null;
		}
		long s = System.currentTimeMillis();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// The DOM is built without namespace awareness, so prefixes are plain attributes here. The
		// definitions namespace equals the osf namespace, which is why messages, portTypes and
		// bindings refer to each other with "osf:".
		Element definitions = (Element) doc.appendChild(doc.createElement("wsdl:definitions"));
		definitions.setAttribute("targetNamespace", rootTargetNamespace + "service");
		definitions.setAttribute("xmlns:osf", rootTargetNamespace + "service");
		definitions.setAttribute("xmlns:msg", rootTargetNamespace + "message");
		definitions.setAttribute("xmlns:wsdlsoap", "http://schemas.xmlsoap.org/wsdl/soap/");
		definitions.setAttribute("xmlns:soap12", "http://www.w3.org/2003/05/soap-envelope");
		definitions.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		definitions.setAttribute("xmlns:soapenc11", "http://schemas.xmlsoap.org/soap/encoding/");
		definitions.setAttribute("xmlns:soapenc12", "http://www.w3.org/2003/05/soap-encoding");
		definitions.setAttribute("xmlns:soap11", "http://schemas.xmlsoap.org/soap/envelope/");
		definitions.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");

		// 首先生成头的type节点
		ServiceMeta anyMeta = metasByGroup.values().iterator().next().get(0);
		FieldMeta sysHead = anyMeta.getAllSysHeadMeta();
		FieldMeta appHead = anyMeta.getAllAppHeadMeta();

		// Holds the head schema plus one schema per entry, appended inside the loop below.
		Element types = (Element) definitions.appendChild(doc.createElement("wsdl:types"));
		buildHeadTypes(types, sysHead, appHead);

		for (Map.Entry<String, List<ServiceMeta>> e : metasByGroup.entrySet()) {
			String pkg = e.getKey();
			List<ServiceMeta> metas1 = e.getValue();
			// Example: pkgPrefix "com.a." with key "acct.loan" gives "com.a.acct.loan" and port
			// type "ComAAcctLoan"; the OWService group with the same prefix gives "ComAOWService".
			String portTypeName = getInterfaceName(pkgPrefix + pkg);

			// portType and binding are created before the inner loop so every entry of the group
			// adds its operation to the same two elements.
			Element portType = (Element) definitions.appendChild(doc.createElement("wsdl:portType"));
			portType.setAttribute("name", portTypeName);

			Element binding = (Element) definitions.appendChild(doc.createElement("wsdl:binding"));
			binding.setAttribute("name", portTypeName + "Binding");
			binding.setAttribute("type", "osf:" + portTypeName);
			Element soap_binding = (Element) binding.appendChild(doc.createElement("wsdlsoap:binding"));
			soap_binding.setAttribute("style", "document");
			soap_binding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");

			for (ServiceMeta meta : metas1) {
				// If getLastSegOfName returns "query" and doNo is "abc", the method is "queryAbc",
				// so OWService entries sharing a last segment still get distinct operations.
				String method = meta.getLastSegOfName();
				if (!StringX.isEmpty(meta.getDono())) {
					// original的服务：最后分段名 + doNo
					method += upperFirstChar(meta.getDono());
				}
				// For port type "ComAAcctLoan" and method "query" these become
				// "ComAAcctLoanQueryRequest" and "ComAAcctLoanQueryResponse". The same names serve
				// as schema element, message, and portType/binding input and output names.
				String reqTypeName = portTypeName + upperFirstChar(method) + "Request";
				String resTypeName = portTypeName + upperFirstChar(method) + "Response";
				// type 段
				buildTypeSchema(types, meta, reqTypeName, resTypeName);
				// message
				buildMessge(definitions, meta, reqTypeName, resTypeName);
				// port type
				buildPortType(portType, meta, reqTypeName, resTypeName, method);
				// binding
				buildBinding(binding, meta, reqTypeName, resTypeName, method);
			}

			// service
			String tail = (pkgPrefix + pkg).replace('.', '/');
			// The tail turns the full package into a path, e.g. "com.a.acct.loan" into
			// "com/a/acct/loan", which buildService appends to wsPath.
			buildService(definitions, portTypeName, tail);
		}

		TransformerFactory tFactory = TransformerFactory.newInstance();
		// Runs on the factory before newTransformer, so whatever it sets is in place for the
		// transformer created below.
		Tools.handleXeei(tFactory);
		try {
			// Not every JAXP implementation recognises indent-number; setAttribute then throws
			// IllegalArgumentException, which is swallowed so serialisation still works without
			// the two-space indent.
			tFactory.setAttribute("indent-number", 2);// 缩进2个空格
		} catch (Exception ex) {
		}

		Transformer transformer = tFactory.newTransformer();
		// 输出属性
		transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");

		// dom数据在内存中的表现形式
		DOMSource domSource = new DOMSource(doc);
		StringWriter sr = new StringWriter();
		StreamResult streamResult = new StreamResult(sr);
		transformer.transform(domSource, streamResult);
		long e = System.currentTimeMillis();
		// Elapsed milliseconds are shown as seconds, e.g. 1234 ms logs "1.234s".
		ARE.getLog(getClass()).debug("genWSDLXml耗时：" + (e - s) / 1000.0 + "s");
		return sr.toString();
	}

	/**
	 * Returns "msg" for every meta; it must match the xmlns:msg declaration on the root and the
	 * schema namespace from getServiceTNSURL.
	 */
	private String getServiceTNSName(ServiceMeta meta) {
		// service tns
		return "msg";
	}

	private String getServiceTNSURL(ServiceMeta meta) {
		return rootTargetNamespace + "message";
	}

	/**
	 * Splits on dots, capitalises each segment and joins them, e.g. "com.a.acct" becomes
	 * "ComAAcct"; an empty segment such as in "com..a" makes upperFirstChar throw.
	 */
	private String getInterfaceName(String pkgSeg) {
		String result = "";
		for (String seg : pkgSeg.split("\\.")) {
			result += upperFirstChar(seg);
		}
		return result;
	}

	/**
	 * Only the first character changes, "query" becomes "Query"; an empty string throws
	 * StringIndexOutOfBoundsException from charAt(0).
	 */
	private String upperFirstChar(String str) {
		StringBuilder sb = new StringBuilder(str);
		char c = sb.charAt(0);
		sb.deleteCharAt(0);
		sb.insert(0, Character.toUpperCase(c));
		return sb.toString();
	}

	/**
	 * key：去掉根包名前缀后的包名（original服务为 OWService），value：其下所有服务元数据
	 */
	@SuppressWarnings("unused")
	private Map<String, List<ServiceMeta>> findMetas(String pkg, List<ServiceMeta> metas) {
		// Entries with a doNo are routed before the pkg test, so they join OWService whatever
		// their name. Example: pkg "com.a." and name "com.a.acct.loan.Query" give key "acct.loan".
		// For "com.a.Query" the last dot at 5 is below length 6, so it is skipped. With pkg
		// "com.a" the key keeps a leading dot (".acct"), which genWSDLXml rejoins to the same full
		// package.
		Map<String, List<ServiceMeta>> result = new HashMap<>();
		for (ServiceMeta meta : metas) {
			String name = meta.getName();
			if (!StringX.isEmpty(meta.getDono())) {
				// original服务
				if (exportOW) {
					List<ServiceMeta> list = result.get(owServicePortType);
					if (list == null) {
						list = new ArrayList<>();
						result.put(owServicePortType, list);
					}
					list.add(meta);
				}
				continue;
			}
			// This is a string prefix test, so pkg "com.a" also matches "com.ab.x.Q" and gives key
			// "b.x".
			if (name.startsWith(pkg)) {
				// amar服务
				int end = name.lastIndexOf('.');
				if (end < pkg.length()) {
					continue;
				}
				String key = name.substring(pkg.length(), end);
				List<ServiceMeta> list = result.get(key);
				if (list == null) {
					list = new ArrayList<>();
					result.put(key, list);
				}
				list.add(meta);
			}
		}
		return result;
	}

	/**
	 * One schema in the message namespace with four named complex types: the request and response
	 * variants get identical sequences, from sysHead's children for the sys pair and from
	 * appHead's for the app pair. buildReqType and buildResType reference them as msg:ReqSysHead
	 * and so on.
	 */
	private void buildHeadTypes(Element types, FieldMeta sysHead, FieldMeta appHead) {
		Document doc = types.getOwnerDocument();
		Element type_schema = (Element) types.appendChild(doc.createElement("xsd:schema"));
		type_schema.setAttribute("targetNamespace", rootTargetNamespace + "message");
		// sys head
		Element reqSysHead = (Element) type_schema.appendChild(doc.createElement("xsd:complexType"));
		reqSysHead.setAttribute("name", "ReqSysHead");
		Element req_sys_seq = (Element) reqSysHead.appendChild(doc.createElement("xsd:sequence"));
		List<FieldMeta> reqSysHeadMeta = new ArrayList<>(sysHead.getChildren());
		for (FieldMeta fm : reqSysHeadMeta) {
			buildFieldEle(req_sys_seq, fm);
		}

		Element resSysHead = (Element) type_schema.appendChild(doc.createElement("xsd:complexType"));
		resSysHead.setAttribute("name", "ResSysHead");
		Element res_sys_seq = (Element) resSysHead.appendChild(doc.createElement("xsd:sequence"));
		for (FieldMeta fm : sysHead.getChildren()) {
			buildFieldEle(res_sys_seq, fm);
		}

		// app head
		Element reqAppHead = (Element) type_schema.appendChild(doc.createElement("xsd:complexType"));
		reqAppHead.setAttribute("name", "ReqAppHead");
		Element req_app_seq = (Element) reqAppHead.appendChild(doc.createElement("xsd:sequence"));
		List<FieldMeta> reqAppHeadMeta = new ArrayList<>(appHead.getChildren());
		for (FieldMeta fm : reqAppHeadMeta) {
			buildFieldEle(req_app_seq, fm);
		}

		Element resAppHead = (Element) type_schema.appendChild(doc.createElement("xsd:complexType"));
		resAppHead.setAttribute("name", "ResAppHead");
		Element res_app_seq = (Element) resAppHead.appendChild(doc.createElement("xsd:sequence"));
		for (FieldMeta fm : appHead.getChildren()) {
			buildFieldEle(res_app_seq, fm);
		}
	}

	/**
	 * Returns the new element so callers can add attributes such as nillable.
	 */
	private Element addField(Element ele, String fieldName, String type) {
		Document doc = ele.getOwnerDocument();
		Element result = (Element) ele.appendChild(doc.createElement("xsd:element"));
		result.setAttribute("name", fieldName);
		result.setAttribute("type", type);
		return result;
	}

	/**
	 * Each entry gets its own schema, all sharing the message namespace, holding the two global
	 * elements that the message parts point at.
	 */
	private void buildTypeSchema(Element types, ServiceMeta meta, String reqTypeName, String resTypeName) {
		Document doc = types.getOwnerDocument();
		Element type_schema = (Element) types.appendChild(doc.createElement("xsd:schema"));
		type_schema.setAttribute("targetNamespace", getServiceTNSURL(meta));
		// request
		Element type_ele_req = (Element) type_schema.appendChild(doc.createElement("xsd:element"));
		type_ele_req.setAttribute("name", reqTypeName);
		buildReqType(type_ele_req, meta);

		// reponse
		Element type_ele_res = (Element) type_schema.appendChild(doc.createElement("xsd:element"));
		type_ele_res.setAttribute("name", resTypeName);
		buildResType(type_ele_res, meta);
	}

	private void buildMessge(Element definitions, ServiceMeta meta, String reqTypeName, String resTypeName) {
		// Message names live in the definitions (osf) namespace, while each part points at the
		// schema element in the msg namespace.
		String tns = getServiceTNSName(meta) + ":";
		Document doc = definitions.getOwnerDocument();
		Element msg_req = (Element) definitions.appendChild(doc.createElement("wsdl:message"));
		msg_req.setAttribute("name", reqTypeName);
		Element msg_req_part = (Element) msg_req.appendChild(doc.createElement("wsdl:part"));
		msg_req_part.setAttribute("name", "parameters");
		msg_req_part.setAttribute("element", tns + reqTypeName);

		Element msg_res = (Element) definitions.appendChild(doc.createElement("wsdl:message"));
		msg_res.setAttribute("name", resTypeName);
		Element msg_res_part = (Element) msg_res.appendChild(doc.createElement("wsdl:part"));
		msg_res_part.setAttribute("name", "parameters");
		msg_res_part.setAttribute("element", tns + resTypeName);
	}

	private void buildPortType(Element portType, ServiceMeta meta, String reqTypeName, String resTypeName,
			String method) {
		Document doc = portType.getOwnerDocument();
		// Messages are named in the definitions target namespace, which the osf prefix maps to.
		String tns = "osf:";
		Element protType_op = (Element) portType.appendChild(doc.createElement("wsdl:operation"));
		protType_op.setAttribute("name", method);

		Element protType_op_input = (Element) protType_op.appendChild(doc.createElement("wsdl:input"));
		protType_op_input.setAttribute("name", reqTypeName);
		protType_op_input.setAttribute("message", tns + reqTypeName);

		Element protType_op_output = (Element) protType_op.appendChild(doc.createElement("wsdl:output"));
		protType_op_output.setAttribute("name", resTypeName);
		protType_op_output.setAttribute("message", tns + resTypeName);
	}

	/**
	 * binding 段
	 */
	private void buildBinding(Element binding, ServiceMeta meta, String reqTypeName, String resTypeName,
			String method) {
		Document doc = binding.getOwnerDocument();
		// Operation and input/output names must equal those in buildPortType; both receive method,
		// reqTypeName and resTypeName from the same caller variables.
		Element binding_op = (Element) binding.appendChild(doc.createElement("wsdl:operation"));
		binding_op.setAttribute("name", method);
		Element binding_op_wsdlsoap = (Element) binding_op.appendChild(doc.createElement("wsdlsoap:operation"));
		// Document/literal style with an empty soapAction for every operation.
		binding_op_wsdlsoap.setAttribute("soapAction", "");

		Element binding_op_input = (Element) binding_op.appendChild(doc.createElement("wsdl:input"));
		binding_op_input.setAttribute("name", reqTypeName);
		Element binding_op_input_body = (Element) binding_op_input.appendChild(doc.createElement("wsdlsoap:body"));
		binding_op_input_body.setAttribute("use", "literal");

		Element binding_op_output = (Element) binding_op.appendChild(doc.createElement("wsdl:output"));
		binding_op_output.setAttribute("name", resTypeName);
		Element binding_op_output_body = (Element) binding_op_output.appendChild(doc.createElement("wsdlsoap:body"));
		binding_op_output_body.setAttribute("use", "literal");
	}

	/**
	 * service 段
	 */
	private void buildService(Element definitions, String portTypeName, String urlTail) {
		Document doc = definitions.getOwnerDocument();
		Element service = (Element) definitions.appendChild(doc.createElement("wsdl:service"));
		// For "ComAAcctLoan" this yields service "ComAAcctLoanService" and port
		// "ComAAcctLoanServiceHttpPort", bound to "osf:ComAAcctLoanBinding" from genWSDLXml.
		service.setAttribute("name", portTypeName + "Service");
		Element service_port = (Element) service.appendChild(doc.createElement("wsdl:port"));
		service_port.setAttribute("name", portTypeName + "ServiceHttpPort");
		service_port.setAttribute("binding", "osf:" + portTypeName + "Binding");
		Element service_port_address = (Element) service_port.appendChild(doc.createElement("wsdlsoap:address"));
		// With wsPath "P/" and tail "com/a/acct" the location is "P/com/a/acct".
		String location = wsPath + urlTail;
		service_port_address.setAttribute("location", location);
	}

	private Element buildFieldEle(Element seqParent, FieldMeta fm) {
		// A JSON field produces no element, and null is returned. A body meta that is JSON is
		// therefore left out of the request or response type.
		if (fm.isJson()) {
			ARE.getLog(getClass())
					.warn("webservice 中字段都是需要显示定义的，请去掉json字段：" + fm.getName() + ",并明确定义其子字段");
			return null;
		}
		Document doc = seqParent.getOwnerDocument();
		Element result = (Element) seqParent.appendChild(doc.createElement("xsd:element"));
		result.setAttribute("name", fm.getName());
		// Branches are tried in order. An object or object array whose children are null matches
		// none and stays a bare element with a name but no type.
		if (fm.isPrimitive()) {
			// 基本类型
			result.setAttribute("type", fm.getWSType("xsd", dateTypeEnabled));
		} else if (fm.isPrimitiveArray()) {
			result.setAttribute("type", fm.getWSType("xsd", dateTypeEnabled));
			// Arrays are optional and repeatable: zero or more occurrences.
			result.setAttribute("minOccurs", "0");
			result.setAttribute("maxOccurs", "unbounded");
		} else if (fm.isObject() && fm.getChildren() != null) {
			Element complex = (Element) result.appendChild(doc.createElement("xsd:complexType"));
			Element seq = (Element) complex.appendChild(doc.createElement("xsd:sequence"));
			// Recursion nests an anonymous complexType per object level; JSON children return null
			// and are simply left out.
			for (FieldMeta cfm : fm.getChildren()) {
				buildFieldEle(seq, cfm);
			}
		} else if (fm.isObjectArray() && fm.getChildren() != null) {
			// Same as the object case, plus zero-or-more occurrences for the array.
			result.setAttribute("minOccurs", "0");
			result.setAttribute("maxOccurs", "unbounded");
			Element complex = (Element) result.appendChild(doc.createElement("xsd:complexType"));
			Element seq = (Element) complex.appendChild(doc.createElement("xsd:sequence"));
			for (FieldMeta cfm : fm.getChildren()) {
				buildFieldEle(seq, cfm);
			}
		}
		// Returned so callers can rename it, as buildReqType and buildResType do with the body.
		return result;
	}

	private void buildReqType(Element type_ele_req, ServiceMeta meta) {
		Document doc = type_ele_req.getOwnerDocument();
		// 创建 complexType
		Element complexType = (Element) type_ele_req.appendChild(doc.createElement("xsd:complexType"));
		Element seq = (Element) complexType.appendChild(doc.createElement("xsd:sequence"));
		// add sys/app head elements
		Element e = addField(seq, "sysHead", "msg:ReqSysHead");
		// Only request heads are nillable; buildResType adds the response heads without it.
		e.setAttribute("nillable", "true");

		e = addField(seq, "appHead", "msg:ReqAppHead");
		e.setAttribute("nillable", "true");
		// request body
		Element reqBody = buildFieldEle(seq, meta.getRequestBodyMeta());
		if (reqBody != null) {
			reqBody.setAttribute("name", "reqBody");
		}
	}

	private void buildResType(Element type_ele_res, ServiceMeta meta) {
		Document doc = type_ele_res.getOwnerDocument();
		// 创建 complexType
		Element complexType = (Element) type_ele_res.appendChild(doc.createElement("xsd:complexType"));
		Element seq = (Element) complexType.appendChild(doc.createElement("xsd:sequence"));
		// add sys/app head elements
		addField(seq, "sysHead", "msg:ResSysHead");
		addField(seq, "appHead", "msg:ResAppHead");
		// response body
		Element resBody = buildFieldEle(seq, meta.getResponseBodyMeta());
		if (resBody != null) {
			resBody.setAttribute("name", "resBody");
		}
	}
}
