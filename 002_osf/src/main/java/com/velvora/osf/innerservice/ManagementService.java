/*
 * Backs the service management console. Each public method taking a request and a response message
 * reads its parameters from the request body, gathers data from ServiceManager, OSFManager and the
 * local ServerModel list, and writes JSON into the response. Service metadata and runtime figures
 * are first nested into objects keyed by dot-separated path segments (through getPackage), then
 * rewritten in place into label/children trees by rebuildMetaTree or rebuildDataTree, so the build
 * step must come before the rebuild step. Runtime data from another cluster node is fetched over
 * HTTP only for URLs registered in ZooKeeper, and is read back through a class-restricted object
 * stream. Configuration file listing, reading and saving run only in development mode, and file
 * paths must fall under the application home folder, as checked by fileInFolder.
 */
package com.velvora.osf.innerservice;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.OperationContext;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonArray;
import com.velvora.are.lang.json.JsonConverter;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.are.util.json.JSONEncoder;
import com.velvora.osf.ExecuteResult;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.OSFException;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.common.BizException;
import com.velvora.osf.common.ZooKeeperPlugin;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.message.FilterField;
import com.velvora.osf.message.OrderField;
import com.velvora.osf.message.OsfJsonArray;
import com.velvora.osf.message.OsfJsonObject;
import com.velvora.osf.message.ServiceMessage;
import com.velvora.osf.message.ServiceMessage2;
import com.velvora.osf.message.StrictJSONArray;
import com.velvora.osf.message.StrictJSONObject;
import com.velvora.osf.runtime.ServerMonitor;
import com.velvora.osf.runtime.ServiceRuntime;
import com.velvora.osf.runtime.ZkServiceData;
import com.velvora.osf.server.ParameterUtil;
import com.velvora.osf.server.ServerModel;
import com.velvora.osf.tool.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet Web服务管理接口<br>
 * 实现服务元数据管理、服务运行状况、配置文件编辑等功能。
 */
public class ManagementService {

	/**
	 * Charset name used both for URL-decoding request parameters and for converting file content
	 * to and from bytes.
	 */
	private static final String UTF_8 = "utf-8";

	/**
	 * 获取服务元数据树
	 */
	public ExecuteResult getServiceTree(ServiceMessage2 request, ServiceMessage2 response) {
		String queryStr = request.getBody().getString("queryStr");
		// Builds package-nested objects first. The rebuild below depends on the metaTag markers
		// that this step places on leaf nodes.
		JsonObject json = getServiceMetasAsTree(Arrays.asList(ServiceManager.getServiceMetas()));
		// An empty or absent queryStr keeps every service. Otherwise, leaves that match on none of
		// code, label or name are dropped.
		rebuildMetaTree(json, "", queryStr);
		// Only the root's children array is returned, so the top level shown is the first
		// sort-path segment rather than a single root node.
		Json array = json.getJson("children");
		OsfJsonObject body = response.getBody();
		body.getElement("tree").setValue(array);
		return ExecuteResult.createOkResult();
	}

	public JsonObject getServiceMetasAsTree(List<ServiceMeta> list) {
		JsonObject root = Json.createObject();
		for (ServiceMeta meta : list) {
			String sort = meta.getSortPath();
			String[] segs = sort.split("\\.");
			JsonObject pkg = getPackage(root, sort);
			JsonObject jsonMeta = Json.createObject();
			// The last segment names the leaf. getPackage walks only the segments before it, so
			// for sort path 'a.b.query' the leaf goes under root.a.b with the key 'query'.
			String methodName = segs[segs.length - 1];
			pkg.putElement(methodName, jsonMeta);
			// metaTag marks a leaf, which lets the rebuild step tell services apart from package
			// nodes.
			jsonMeta.putElement("metaTag", true);
			jsonMeta.putElement("methodName", methodName);
			JsonObject serviceJson = Json.createObject();
			serviceJson.putElement("code", meta.getCode());
			serviceJson.putElement("name", meta.getName());
			serviceJson.putElement("label", meta.getLabel());
			serviceJson.putElement("describe", meta.getDescribe());
			serviceJson.putElement("method", meta.getMethod());
			jsonMeta.putElement("meta", serviceJson);
		}
		return root;
	}

	/**
	 * Rewrites a package node in place into {children, label}. Package children are processed
	 * recursively first and are kept only when something survives under them, so a package whose
	 * services are all filtered out disappears.
	 */
	private void rebuildMetaTree(JsonObject servicesJson, String treeItemNamePre, String queryStr) {
		if (servicesJson.size() <= 0) {
			return;
		}
		JsonArray children = Json.createArray();
		List<JsonElement> oldElementTable = servicesJson.elementList();
		// A copy is taken because clear() below empties the object whose element list was just
		// read.
		oldElementTable = new ArrayList<JsonElement>(oldElementTable);
		// The label is saved before clearing. The parent call set it, and at the root it is null.
		String label = (String) servicesJson.getValue("label");
		servicesJson.clear();
		servicesJson.putElement("children", children);
		servicesJson.putElement("label", label);
		for (JsonElement je : oldElementTable) {
			// Skips non-object values, such as the label string the parent put on this node before
			// recursing.
			if (je.getValue() instanceof JsonObject == false) {
				continue;
			}
			JsonObject cjson = (JsonObject) je.getValue();
			// Nodes without metaTag are packages. Each gets its segment name as label and is
			// rebuilt recursively.
			if (cjson.getElement("metaTag") == null) {
				String itemName = treeItemNamePre + "." + je.getName();
				cjson.putElement("label", je.getName());
				rebuildMetaTree(cjson, itemName, queryStr);
				Json grandChildren = (Json) cjson.getValue("children");
				if (grandChildren != null && grandChildren.size() > 0) {
					children.putElement(cjson);
				}
			} else {
				JsonObject service = (JsonObject) cjson.getValue("meta");
				String serviceCode = (String) service.getValue("code");
				String serviceLabel = (String) service.getValue("label");
				String serviceName = (String) service.getValue("name");

				String methodName = (String) cjson.getValue("methodName");
				// Filtering is a case-insensitive substring match on code, label or name. A leaf
				// failing all three is left out of children.
				if (!StringX.isEmpty(queryStr)) {
					if (!(serviceCode.toLowerCase().contains(queryStr.toLowerCase()) || serviceLabel.toLowerCase().contains(queryStr.toLowerCase())
							|| serviceName.toLowerCase().contains(queryStr.toLowerCase()))) {
						continue;
					}
				}
				// The leaf is reduced to the service summary under data plus a display label. For
				// example, method 'query' with label 'Query' becomes 'query（Query）'.
				cjson.clear();
				cjson.putElement("data", service);
				String name = methodName + "（" + serviceLabel + "）";
				cjson.putElement("label", name);
				children.putElement(cjson);
			}
		}
	}

	/**
	 * 查询服务元数据属性
	 */
	public ExecuteResult getServiceAttributes(ServiceMessage2 request, ServiceMessage2 response) {
		String codeOrName = request.getBody().getString("codeOrName");
		JsonObject serviceJson = new JsonObject(false);
		ServiceMeta serviceMeta = OSFManager.getServiceMeta(codeOrName);
		// An unknown code or name yields an empty object rather than an error.
		if (serviceMeta != null) {
			for (String attr : serviceMeta.getAttributeNames(true)) {
				serviceJson.putElement(attr, serviceMeta.getAttribute(attr));
			}
		}
		response.setFreeBody(serviceJson);
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取服务元数据各部分(系统域、应用域、报文域)
	 */
	public ExecuteResult getServiceParts(ServiceMessage2 request, ServiceMessage2 response) throws Exception {
		String codeOrName = request.getBody().getString("codeOrName");
		ServiceMeta serviceMeta = OSFManager.getServiceMeta(codeOrName);
		// The four field sections built by getServiceMetasAsJson become the free body.
		JsonObject service = getServiceMetasAsJson(serviceMeta);
		response.setFreeBody(service);
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取服务运行状况树
	 */
	@SuppressWarnings("deprecation")
	public ExecuteResult getRuntimeTree(ServiceMessage2 request, ServiceMessage2 response) throws Exception {
		String queryStr = request.getBody().getString("queryStr");
		// LinkedHashMap keeps servers in insertion order, which becomes the order of the tree's
		// top level.
		Map<ZkServiceData, List<ZkServiceData>> serverData = new LinkedHashMap<ZkServiceData, List<ZkServiceData>>();
		for (ServerModel server : ServerModel.getLocalServers()) {
			// A ZooKeeper-enabled server contributes every cluster node's runtime list as returned
			// by the plugin. Every other server contributes one synthetic key for itself.
			if (server.isZKEnabled()) {
				ZooKeeperPlugin zkp = server.getZkPlugin();
				serverData.putAll(zkp.getClusterServiceRuntimes());
			} else {
				List<ZkServiceData> list = new ArrayList<ZkServiceData>();
				String label = "本地(非集群):" + server.getName();
				// The synthetic key has a URL but no zkpath. The tree step below uses the empty
				// zkpath to recognise local servers.
				ZkServiceData key = new ZkServiceData();
				key.setUrl(server.getName());
				// With a monitor, each runtime becomes a ZkServiceData. It is skipped when the
				// server's service filter rejects its meta, and it is given the rate limiter's
				// waiting count for that service.
				if (server.isMonitorEnabled()) {
					for (ServiceRuntime sr : server.getMonitor().getServiceRuntimes()) {
						ZkServiceData data = sr.toZkServiceData();
						ServiceMeta meta = OSFManager.getServiceMeta(data.getServiceId());
						try {
							if (server.getServiceFilter() != null && server.getServiceFilter().accept(meta) == false) {
								continue;
							}
							if (server.getRateLimiter() != null) {
								int waitingCount = server.getRateLimiter().getWaitingCount(sr.getServiceId());
								data.setWaiting(waitingCount);
							}
							list.add(data);
						} catch (OSFException e) {
							ARE.getLog(this.getClass()).debug(e.getMessage());
						}
					}
				} else {
					// Without a monitor, services are still listed from metadata and flagged
					// runtime-disabled, with the label marking the server as unmonitored.
					label = "本地" + server.getName() + "未启用监控";
					for (ServiceMeta sm : server.getServiceMetas()) {
						ZkServiceData data = new ZkServiceData();
						data.setServiceId(sm.getIdentifier());
						data.setLabel(sm.getLabel());
						data.setRuntimeEnabled(false);
						list.add(data);
					}
				}
				key.setLabel(label);
				serverData.put(key, list);
			}
		}

		// This filter is case-sensitive. A server whose label contains the query keeps all its
		// services; otherwise only services whose id contains the query remain. Servers stay in
		// the tree even when their list ends up empty.
		if (!StringX.isEmpty(queryStr)) {
			for (Entry<ZkServiceData, List<ZkServiceData>> e : serverData.entrySet()) {
				if (e.getKey().getLabel().contains(queryStr)) {
					continue;
				}
				// Removals are collected first so the list is not changed while it is being
				// iterated.
				List<ZkServiceData> todelete = new ArrayList<ZkServiceData>();
				for (ZkServiceData data : e.getValue()) {
					if (!data.getServiceId().contains(queryStr)) {
						todelete.add(data);
					}
				}
				e.getValue().removeAll(todelete);
			}
		}

		JsonArray root = Json.createArray();

		for (Entry<ZkServiceData, List<ZkServiceData>> e : serverData.entrySet()) {
			Map<String, String> exAttrs = null;
			// Local servers carry no zkpath, so their leaves get a servletName attribute, the same
			// key getRuntimeInfo reads from its request.
			if (StringX.isEmpty(e.getKey().getZkpath())) {
				exAttrs = new HashMap<String, String>();
				exAttrs.put("servletName", e.getKey().getUrl());
			}
			JsonObject level1 = getServiceDataAsTree(e.getValue(), exAttrs);
			rebuildDataTree(level1, "");
			level1.putElement("label", e.getKey().getLabel());
			level1.putElement("iconType", "server");
			// The server key is encoded and decoded so it can be attached as plain JSON data on
			// the server node.
			String jstr = JsonEncoder.encode(e.getKey());
			level1.putElement("data", JsonDecoder.decode(jstr));
			root.putElement(level1);
		}

		response.getBody().getElement("tree").setValue(root);
		return ExecuteResult.createOkResult();
	}

	private void rebuildDataTree(JsonObject servicesJson, String treeItemNamePre) {
		if (servicesJson.size() <= 0) {
			return;
		}
		JsonArray children = Json.createArray();
		List<JsonElement> oldElementTable = servicesJson.elementList();
		oldElementTable = new ArrayList<JsonElement>(oldElementTable);
		String label = (String) servicesJson.getValue("label");
		servicesJson.clear();
		servicesJson.putElement("children", children);
		servicesJson.putElement("label", label);
		for (JsonElement je : oldElementTable) {
			if (je.getValue() instanceof JsonObject == false) {
				continue;
			}
			JsonObject cjson = (JsonObject) je.getValue();
			if (cjson.getElement("metaTag") == null) {
				String itemName = treeItemNamePre + "." + je.getName();
				cjson.putElement("label", je.getName());
				rebuildDataTree(cjson, itemName);
				// The cast to JsonArray holds because the recursive call always stores an array:
				// the label put just above keeps the object non-empty.
				JsonArray grandChildren = (JsonArray) cjson.getValue("children");
				if (grandChildren != null && grandChildren.size() > 0) {
					children.putElement(cjson);
				}
			} else {
				JsonObject service = (JsonObject) cjson.getValue("data");
				String shortName = (String) cjson.getValue("methodName");
				String serviceLabel = (String) service.getValue("label");
				cjson.clear();
				cjson.putElement("iconType", "service");
				cjson.putElement("data", service);
				String name = shortName + "（" + serviceLabel + "）";
				cjson.putElement("label", name);
				children.putElement(cjson);
			}
		}
	}

	/**
	 * 根据serviceId查询服务运行状况
	 */
	public ExecuteResult getRuntimeInfo(ServiceMessage2 request, ServiceMessage2 response) throws Exception {
		ZkServiceData data = null;
		String serviceId = request.getBody().getString("serviceId");
		String servletName = request.getBody().getString("servletName");
		String zkpath = request.getBody().getString("zkpath");
		// A serviceId selects the local branch, which reads one service's runtime from the named
		// servlet's monitor. Without it, the data is read from ZooKeeper at zkpath.
		if (!StringX.isEmpty(serviceId)) {
			ServerModel server = ServerModel.getLocalServer(servletName);
			ServerMonitor monitor = server.getMonitor();
			if (monitor == null) {
				String message = servletName + "没有启用monitor,无法查看运行信息";
				throw new Exception(message);
			}
			ServiceRuntime sr = monitor.getServiceRuntime(serviceId);
			// A service the monitor has no runtime for yields an empty ZkServiceData. The waiting
			// count is looked up only when a runtime exists.
			data = (sr == null) ? new ZkServiceData() : sr.toZkServiceData();
			if (server.getRateLimiter() != null && sr != null) {
				int waitingCount = server.getRateLimiter().getWaitingCount(sr.getServiceId());
				data.setWaiting(waitingCount);
			}
		} else {
			ZooKeeperPlugin zk = ServerModel.getAnyZKPlugin();
			if (zk == null) {
				throw new Exception("没有启用zookeeper，无法查看运行信息");
			}
			// Any failure in this block, including the disabled-monitor check just below, reaches
			// the caller as the single message asking for a page refresh.
			try {
				data = zk.readData(zkpath);
				if (!data.isRuntimeEnabled()) {
					throw new Exception(data.getUrl() + " 没有启用monitor，无法查看运行信息");
				}
			} catch (Exception e) {
				throw new Exception("ZK目录已变更，请刷新整个页面");
			}
		}
		// The data is converted to a JSON object and set as the whole body value.
		JsonObject result = (JsonObject) JsonConverter.convertToJson(data);
		response.getBody().setValue(result);
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取所有服务列表。
	 */
	public ExecuteResult getServiceList(ServiceMessage2 request, ServiceMessage2 response) {
		ExecuteResult er = null;
		try {
			OsfJsonArray list = (OsfJsonArray) response.getBody().getValue("serviceList");
			ServiceMeta[] metas = ServiceManager.getServiceMetas();
			List<ServiceMeta> serviceList = Arrays.asList(metas);
			// Sorts by code with null codes placed first. String.compareTo makes the order
			// case-sensitive and based on UTF-16 code units.
			Collections.sort(serviceList, new Comparator<ServiceMeta>() {
				public int compare(ServiceMeta o1, ServiceMeta o2) {
					if (o1.getCode() == null) {
						return -1;
					} else if (o2.getCode() == null) {
						return 1;
					}
					return o1.getCode().compareTo(o2.getCode());
				}
			});
			for (ServiceMeta meta : serviceList) {
				// newElement appends a row whose value is an OsfJsonObject; each field is then set
				// by name through getElement.
				OsfJsonObject json = (OsfJsonObject) list.newElement().getValue();
				json.getElement("serviceCode").setValue(meta.getCode());
				json.getElement("serviceName").setValue(meta.getName());
				json.getElement("serviceLabel").setValue(meta.getLabel());
				json.getElement("serviceMethod").setValue(meta.getMethod());
				json.getElement("serviceDescribe").setValue(meta.getDescribe());
				json.getElement("enabled").setValue(meta.isEnabled());
			}
			er = ExecuteResult.createOkResult();
		} catch (Exception e) {
			er = ExecuteResult.createResult(OSFException.S1200_SERVICE_MANAGEMENT, e.getMessage());
		}
		return er;
	}

	/**
	 * Same nesting as getServiceMetasAsTree, but keyed by service id. For example, id 'a.b.query'
	 * puts its leaf under root.a.b with the key 'query'.
	 */
	public JsonObject getServiceDataAsTree(List<ZkServiceData> list, Map<String, String> exAttrs) {
		JsonObject root = Json.createObject();
		for (ZkServiceData data : list) {
			String sort = data.getServiceId();
			String[] segs = sort.split("\\.");
			JsonObject pkg = getPackage(root, sort);
			JsonObject jsonMeta = Json.createObject();
			String methodName = segs[segs.length - 1];
			pkg.putElement(methodName, jsonMeta);
			jsonMeta.putElement("metaTag", true);
			jsonMeta.putElement("methodName", methodName);
			try {
				// The runtime object is encoded and decoded so the leaf holds a generic JSON copy
				// that extra attributes can be added to.
				Json serviceJson = JsonDecoder.decode(JsonEncoder.encode(data));
				if (exAttrs != null) {
					for (Entry<String, String> e : exAttrs.entrySet()) {
						serviceJson.putElement(e.getKey(), e.getValue());
					}
				}
				jsonMeta.putElement("data", serviceJson);
			} catch (Exception e) {
				ARE.getLog(this.getClass()).error(e);
			}
		}
		return root;
	}

	/**
	 * Walks or creates one nested object per segment except the last, and returns the object that
	 * should hold the leaf. For 'a.b.c' it returns root.a.b and never touches 'c'. A name without
	 * dots returns root itself.
	 */
	private JsonObject getPackage(JsonObject root, String name) {
		JsonObject node = root;
		String[] segs = name.split("\\.");
		for (int i = 0; i < segs.length - 1; i++) {
			String pkgseg = segs[i];
			JsonElement je = node.getElement(pkgseg);
			if (je == null) {
				je = new JsonElement(pkgseg, (byte) 4);
				je.setValue(Json.createObject());
				node.putElement(je);
			}
			// An existing element under the segment name is reused, so services sharing a prefix
			// share package nodes. The cast expects that element to hold an object.
			node = (JsonObject) je.getValue();
		}
		return node;
	}

	/**
	 * 获取单个服务元数据(应用域、系统域、报文域)
	 */
	public JsonObject getServiceMetasAsJson(ServiceMeta serviceMeta) throws Exception {
		JsonObject serviceJson = new JsonObject(false);
		// Each header and body section is converted recursively by fieldMeta2Json and stored under
		// a fixed key.
		JsonObject appHead = fieldMeta2Json(serviceMeta.getAllAppHeadMeta());
		JsonObject sysHead = fieldMeta2Json(serviceMeta.getAllSysHeadMeta());
		JsonObject reqBody = fieldMeta2Json(serviceMeta.getRequestBodyMeta());
		JsonObject resBody = fieldMeta2Json(serviceMeta.getResponseBodyMeta());

		serviceJson.putElement("appHead", appHead);
		serviceJson.putElement("sysHead", sysHead);
		serviceJson.putElement("reqBody", reqBody);
		serviceJson.putElement("resBody", resBody);
		return serviceJson;
	}

	/**
	 * Collects metaTag leaves depth-first from a tree as built by getServiceMetasAsTree, before
	 * any rebuild. Every non-leaf element is cast to JsonObject.
	 */
	@SuppressWarnings("unused")
	private List<JsonObject> findAllMetaJsonObject(JsonObject json) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		if (json.getValue("metaTag") != null) {
			result.add(json);
		} else {
			for (JsonElement ele : json.elementList()) {
				JsonObject cjson = (JsonObject) ele.getValue();
				result.addAll(findAllMetaJsonObject(cjson));
			}
		}
		return result;
	}

	/**
	 * 将字段元数据转换成json形式
	 */
	private JsonObject fieldMeta2Json(FieldMeta fm) {
		JsonObject result = Json.createObject();
		// The four base properties are written only when non-empty. After them, every attribute
		// name the meta reports is copied.
		if (!StringX.isEmpty(fm.getName())) {
			result.putElement("name", fm.getName());
		}
		if (!StringX.isEmpty(fm.getLabel())) {
			result.putElement("label", fm.getLabel());
		}
		if (!StringX.isEmpty(fm.getType())) {
			result.putElement("type", fm.getType());
		}
		if (!StringX.isEmpty(fm.getLength())) {
			result.putElement("length", fm.getLength());
		}
		for (String attr : fm.getAttributeNames(true)) {
			result.putElement(attr, fm.getAttribute(attr));
		}
		// Children are converted recursively into a 'fields' array in list order. A field without
		// children gets no 'fields' key at all.
		List<FieldMeta> children = fm.getChildren();
		if (children != null && children.size() > 0) {
			JsonArray array = Json.createArray();
			for (FieldMeta sfm : children) {
				JsonObject childJson = fieldMeta2Json(sfm);
				array.putElement(childJson);
			}
			result.putElement("fields", array);
		}
		return result;
	}

	/**
	 * 测试Web服务功能
	 * 
	 * @see #osfInnerTestOld
	 */
	public ExecuteResult osfInnerTest(JBOTransaction tx, ServiceMessage2 request, ServiceMessage2 response) throws Exception {
		// Logs the whole request encoded as JSON. The value q3 in the body then chooses a test
		// path.
		ARE.getLog(this.getClass()).info("\n\nosfInnerTest将request反转成json：\n" + JsonEncoder.encode(request) + "\n");
		Object q3 = request.getBody().getValue("q3");
		// 'error' throws a business exception, 'error2' runs a business object class lookup and
		// label read whose exceptions propagate, and 'sleep' holds the thread for three seconds
		// before the normal answer.
		if ("error".equals(q3)) {
			throw new BizException(BizException.E1001_BUSINESSOBJECT_NOTFOUND, "TestObject", "TestField");
		}
		if ("error2".equals(q3)) {
			JBOFactory.getBizObjectClass("jbo.error.MyError").getLabel();
		} else if ("sleep".equals(q3)) {
			Thread.sleep(3000l);
		}
		String date = "2016-10-14 10:12:29";
		// The rest fills every response section with fixed sample values. The casts expect the
		// response to declare these ex fields and body fields with object or array values.
		response.getSysHead().setExFieldString("exs1", "exs1_value");
		OsfJsonObject exa = (OsfJsonObject) response.getAppHead().getExFields().getValue("exaObject");
		exa.getElement("o2").setValue("o2_value");

		List<DataElement> summaryFields = response.getAppHead().getSummaryFields();
		summaryFields.add(DataElement.valueOf("SummaryField1", 10000.1d));
		summaryFields.add(DataElement.valueOf("SummaryField2", 20000.2d));

		List<FilterField> filterFields = response.getAppHead().getFilterFields();
		filterFields.add(new FilterField("filterField1", "1.1", "2.2", 1));
		filterFields.add(new FilterField("filterField2", "2016/11/11", "2017/12/12", 2));

		List<OrderField> orderFields = response.getAppHead().getOrderFields();
		orderFields.add(new OrderField("orderField1", true));
		orderFields.add(new OrderField("orderField2", false));

		OsfJsonObject body = response.getBody();
		body.getElement("f1").setValue(true);
		body.getElement("f2").setValue("2018-03-19 18:00:00");
		body.getElement("f3").setValue("第一个字符串");
		body.getElement("f4").setValue(300000000l);

		// Nested objects and arrays are reached through their element values. newElement appends a
		// new object entry to an array.
		OsfJsonObject f5 = (OsfJsonObject) body.getElement("f5").getValue();
		f5.getElement("f51").setValue(3.14d);
		f5.getElement("f52").setValue(date);
		f5.getElement("f53").setValue("第二个字符串");
		OsfJsonArray f54 = (OsfJsonArray) f5.getElement("f54").getValue();
		OsfJsonObject obj54_1 = (OsfJsonObject) f54.newElement().getValue();
		obj54_1.getElement("f541").setValue(false);
		obj54_1.getElement("f542").setValue(date);
		OsfJsonObject obj54_2 = (OsfJsonObject) f54.newElement().getValue();
		obj54_2.getElement("f541").setValue(false);
		obj54_2.getElement("f542").setValue(date);

		OsfJsonArray f6 = (OsfJsonArray) body.getElement("f6").getValue();
		f6.putElement("字符数组内容1");
		f6.putElement("字符数组内容2");
		f6.putElement("字符数组内容3");

		OsfJsonArray f7 = (OsfJsonArray) body.getElement("f7").getValue();
		OsfJsonObject obj7_1 = (OsfJsonObject) f7.newElement().getValue();
		obj7_1.getElement("f71").setValue("f71的字符串_1");
		((OsfJsonObject) obj7_1.getElement("f72").getValue()).getElement("f721").setValue("f721字符串_1");
		OsfJsonObject obj7_2 = (OsfJsonObject) f7.newElement().getValue();
		obj7_2.getElement("f71").setValue("f71的字符串_2");
		((OsfJsonObject) obj7_2.getElement("f72").getValue()).getElement("f721").setValue("f721字符串_2");
		
		// f8 is added as free JSON through putElement, alongside the fields set by name.
		response.getBody().putElement("f8", JsonDecoder.decode("{\"name\":\"jim\",\"age\":\"25\"}"));

		return ExecuteResult.createOkResult();
	}

	/**
	 * 测试Web服务功能（旧报文格式）
	 * 
	 * @see #osfInnerTest
	 */
	public ExecuteResult osfInnerTestOld(JBOTransaction tx, ServiceMessage request, ServiceMessage response) throws Exception {
		// Same test flow for the older message type. It also logs the current operation id and the
		// transaction, but has no 'error2' path and no free f8 field.
		ARE.getLog(this.getClass())
				.info("\n\nosfInnerTest将request反转成json：\n" + JSONEncoder.encode(request) + "\n");
		ARE.getLog(this.getClass()).info("Operation.operId:" + OperationContext.getContext().get().getOperationId());
		ARE.getLog(this.getClass()).info("JBOTransaction tx:" + tx);
		Object q3 = request.getBody().getValue("q3");
		if ("error".equals(q3)) {
			throw new BizException(BizException.E1001_BUSINESSOBJECT_NOTFOUND, "TestObject", "TestField");
		}
		if ("sleep".equals(q3)) {
			Thread.sleep(3000l);
		}
		String date = "2016-10-14 10:12:29";
		response.getSysHead().setExFieldString("exs1", "exs1_value");
		StrictJSONObject exa = (StrictJSONObject) response.getAppHead().getExFields().getValue("exaObject");
		exa.getElementByName("o2", true).setValue("o2_value");

		List<DataElement> summaryFields = response.getAppHead().getSummaryFields();
		summaryFields.add(DataElement.valueOf("SummaryField1", 10000.1d));
		summaryFields.add(DataElement.valueOf("SummaryField2", 20000.2d));

		List<FilterField> filterFields = response.getAppHead().getFilterFields();
		filterFields.add(new FilterField("filterField1", "1.1", "2.2", 1));
		filterFields.add(new FilterField("filterField2", "2016/11/11", "2017/12/12", 2));

		List<OrderField> orderFields = response.getAppHead().getOrderFields();
		orderFields.add(new OrderField("orderField1", true));
		orderFields.add(new OrderField("orderField2", false));

		StrictJSONObject body = response.getBody();
		body.getElementByName("f1", false).setValue(true);
		body.getElementByName("f2", false).setValue("2018-03-19 18:00:00");
		body.getElementByName("f3", false).setValue("第一个字符串");
		body.getElementByName("f4", false).setValue(300000000l);

		StrictJSONObject f5 = (StrictJSONObject) body.getElementByName("f5", false).getValue();
		f5.getElementByName("f51", false).setValue(3.14d);
		f5.getElementByName("f52", false).setValue(date);
		f5.getElementByName("f53", false).setValue("第二个字符串");
		StrictJSONArray f54 = (StrictJSONArray) f5.getElementByName("f54", false).getValue();
		// appendNewElement plays the part of newElement for these strict arrays.
		StrictJSONObject obj54_1 = (StrictJSONObject) f54.appendNewElement().getValue();
		obj54_1.getElementByName("f541", false).setValue(false);
		obj54_1.getElementByName("f542", false).setValue(date);
		StrictJSONObject obj54_2 = (StrictJSONObject) f54.appendNewElement().getValue();
		obj54_2.getElementByName("f541", false).setValue(false);
		obj54_2.getElementByName("f542", false).setValue(date);

		StrictJSONArray f6 = (StrictJSONArray) body.getElementByName("f6", false).getValue();
		f6.appendElement("字符数组内容1");
		f6.appendElement("字符数组内容2");
		f6.appendElement("字符数组内容3");

		StrictJSONArray f7 = (StrictJSONArray) body.getElementByName("f7", false).getValue();
		StrictJSONObject obj7_1 = (StrictJSONObject) f7.appendNewElement().getValue();
		obj7_1.getElementByName("f71", false).setValue("f71的字符串_1");
		((StrictJSONObject) obj7_1.getElementByName("f72", false).getValue()).getElementByName("f721", false).setValue("f721字符串_1");
		StrictJSONObject obj7_2 = (StrictJSONObject) f7.appendNewElement().getValue();
		obj7_2.getElementByName("f71", false).setValue("f71的字符串_2");
		((StrictJSONObject) obj7_2.getElementByName("f72", false).getValue()).getElementByName("f721", false).setValue("f721字符串_2");

		return ExecuteResult.createOkResult();
	}

	/**
	 * Does nothing and reports success.
	 */
	public ExecuteResult testOW(ServiceMessage2 request, ServiceMessage2 response) {
		return ExecuteResult.createOkResult();
	}

	public ExecuteResult changeServiceStatus(ServiceMessage2 request, ServiceMessage2 response) {
		String serviceCode = request.getBody().getString("serviceCode");
		// The enable flag picks enableService or disableService for the code, and the response
		// message states which was done.
		boolean enable = request.getBody().getBoolean("enable");
		if (enable) {
			ServiceManager.enableService(serviceCode);
		} else {
			ServiceManager.disableService(serviceCode);
		}
		response.getSysHead().setResponseMessage(enable ? "服务已启用" : "服务已禁用");
		return ExecuteResult.createOkResult();
	}

	public ExecuteResult getMonitorServiceTree(ServiceMessage2 request, ServiceMessage2 response) {
		String queryStr = request.getBody().getString("queryStr");
		// The parameter passes through ParameterUtil and is then URL-decoded as UTF-8 before it is
		// used as a filter.
		queryStr = ParameterUtil.getSafeParamter(queryStr);
		try {
			queryStr = URLDecoder.decode(queryStr, UTF_8);
			Json json = getServiceRuntimesAsJson(queryStr);
			response.getBody().getElement("tree").setValue(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ExecuteResult.createOkResult();
	}

	/**
	 * Builds the same server-and-service tree as getRuntimeTree, except that local services are
	 * not checked against the server's service filter and OSFExceptions are not caught per
	 * service.
	 */
	@SuppressWarnings("deprecation")
	private Json getServiceRuntimesAsJson(String queryStr) throws AREException {
		Map<ZkServiceData, List<ZkServiceData>> serverData = new LinkedHashMap<ZkServiceData, List<ZkServiceData>>();
		for (ServerModel server : ServerModel.getLocalServers()) {
			if (server.isZKEnabled()) {
				ZooKeeperPlugin zkp = server.getZkPlugin();
				serverData.putAll(zkp.getClusterServiceRuntimes());
			} else {
				List<ZkServiceData> list = new ArrayList<ZkServiceData>();
				String label = "本地(非集群):" + server.getName();
				ZkServiceData key = new ZkServiceData();
				key.setUrl(server.getName());
				if (server.isMonitorEnabled()) {
					for (ServiceRuntime sr : server.getMonitor().getServiceRuntimes()) {
						ZkServiceData data = sr.toZkServiceData();
						if (server.getRateLimiter() != null) {
							int waitingCount = server.getRateLimiter().getWaitingCount(sr.getServiceId());
							data.setWaiting(waitingCount);
						}
						list.add(data);
					}
				} else {
					label = "本地" + server.getName() + "未启用监控";
					for (ServiceMeta sm : server.getServiceMetas()) {
						ZkServiceData data = new ZkServiceData();
						data.setServiceId(sm.getIdentifier());
						data.setLabel(sm.getLabel());
						data.setRuntimeEnabled(false);
						list.add(data);
					}
				}
				key.setLabel(label);
				serverData.put(key, list);
			}
		}

		if (!StringX.isEmpty(queryStr)) {
			for (Entry<ZkServiceData, List<ZkServiceData>> e : serverData.entrySet()) {
				if (e.getKey().getLabel().contains(queryStr)) {
					continue;
				}
				List<ZkServiceData> todelete = new ArrayList<ZkServiceData>();
				for (ZkServiceData data : e.getValue()) {
					if (!data.getServiceId().contains(queryStr)) {
						todelete.add(data);
					}
				}
				e.getValue().removeAll(todelete);
			}
		}

		JsonArray root = Json.createArray();

		for (Entry<ZkServiceData, List<ZkServiceData>> e : serverData.entrySet()) {
			Map<String, String> exAttrs = null;
			if (StringX.isEmpty(e.getKey().getZkpath())) {
				exAttrs = new HashMap<String, String>();
				exAttrs.put("servletName", e.getKey().getUrl());
			}
			JsonObject level1 = getServiceDataAsTree(e.getValue(), exAttrs);
			rebuildDataTree(level1, ""); // 显示不同样式的TreeNode
			level1.putElement("label", e.getKey().getLabel());
			level1.putElement("iconType", "server");
			String jstr = JsonEncoder.encode(e.getKey());
			level1.putElement("data", JsonDecoder.decode(jstr));
			root.putElement(level1);
		}
		return root;
	}

	public ExecuteResult serviceMetaTree(ServiceMessage2 request, ServiceMessage2 response) {
		String queryStr = request.getBody().getString("queryStr");
		queryStr = ParameterUtil.getSafeParamter(queryStr);
		try {
			// Decoding follows the ParameterUtil pass. A failure anywhere here is printed, and an
			// OK result is still returned.
			queryStr = URLDecoder.decode(queryStr, UTF_8);
			Json json = getServiceTreeJson(queryStr);
			response.getBody().getElement("tree").setValue(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ExecuteResult.createOkResult();
	}

	public ExecuteResult serviceMetaAttr(ServiceMessage2 request, ServiceMessage2 response) {
		String codeOrName = request.getBody().getString("codeOrName");
		try {
			codeOrName = URLDecoder.decode(codeOrName, UTF_8);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		JsonObject serviceJson = getServiceMetaAttr(codeOrName);
		response.getBody().getElement("tree").setValue(serviceJson);
		return ExecuteResult.createOkResult();
	}

	public static JsonObject getServiceMetaAttr(String codeOrName) {
		JsonObject serviceJson = new JsonObject(false);
		ServiceMeta serviceMeta = OSFManager.getServiceMeta(codeOrName);
		// An unknown code or name gives an empty object.
		if (serviceMeta != null) {
			for (String attr : serviceMeta.getAttributeNames(true)) {
				serviceJson.putElement(attr, serviceMeta.getAttribute(attr));
			}
		}
		return serviceJson;
	}

	public ExecuteResult serviceMetaPart(ServiceMessage2 request, ServiceMessage2 response) {
		String codeOrName = request.getBody().getString("codeOrName");
		try {
			// Decoding, lookup and conversion share one try, so an unknown service or any other
			// failure leaves the tree unset while the result is OK.
			codeOrName = URLDecoder.decode(codeOrName, UTF_8);
			ServiceMeta serviceMeta = OSFManager.getServiceMeta(codeOrName);
			JsonObject service = getServiceMetasAsJson(serviceMeta);
			response.getBody().getElement("tree").setValue(service);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ExecuteResult.createOkResult();
	}

	public ExecuteResult reload(ServiceMessage2 request, ServiceMessage2 response) throws IOException {
		// The message only reflects the boolean from reloadServiceMetas. The result is OK either
		// way.
		String message = ServiceManager.reloadServiceMetas() ? "重载成功" : "重载失败";
		response.getBody().getElement("message").setValue(message);
		return ExecuteResult.createOkResult();
	}

	public ExecuteResult servletRuntime(ServiceMessage2 request, ServiceMessage2 response) {
		String url = request.getBody().getString("url");
		url = ParameterUtil.getSafeParamter(url);
		// Looks for the local server whose ZooKeeper URL equals the parameter exactly. Servers
		// without a ZooKeeper plugin are skipped.
		for (ServerModel s : ServerModel.getLocalServers()) {
			if (s.getZkPlugin() != null && s.getZkPlugin().getZkurl().equals(url)) {
				ServerMonitor monitor = s.getMonitor();
				ZkServiceData data = null;
				// Without a monitor, a placeholder flagged runtime-disabled is used, so the label,
				// URL and weight are still filled in.
				if (monitor == null) {
					data = new ZkServiceData();
					data.setRuntimeEnabled(false);
				} else {
					data = monitor.getAsZKData();
				}
				data.setLabel(s.getName());
				data.setUrl(s.getZkPlugin().getZkurl());
				data.setServerWeight(s.getZkPlugin().getServerWeight());
				response.getBody().getElement("tree").setValue(data);
				return ExecuteResult.createOkResult();
			}
		}
		// Reached only when no local server matched the URL.
		return ExecuteResult.createCommonError("无法获取服务器运行状态,没有servlet适配对应的URL：" + url);
	}

	/**
	 * Same build-then-rebuild sequence as getServiceTree, returning just the root's children.
	 */
	private Json getServiceTreeJson(String queryStr) throws Exception {
		JsonObject json = getServiceMetasAsTree(Arrays.asList(ServiceManager.getServiceMetas()));
		rebuildMetaTree(json, "", queryStr);
		return json.getJson("children");
	}

	public ExecuteResult getConfigFiles(ServiceMessage2 request, ServiceMessage2 response) {
		if (!ServiceManager.getOSFConfig().isDevelopmentMode()) {
			return ExecuteResult.createCommonError("{\"error\":\"仅允许开发模式使用（runMode=Development）\"}");
		}
		// The folder is the APP_HOME property with its first five characters dropped. saveFile and
		// getFiles derive their base folder the same way.
		File folder = new File(ARE.getProperty("APP_HOME").substring(5));
		ARE.getLog(this.getClass()).debug("WEB-INF绝对路径：" + folder.getAbsolutePath());
		JsonObject json = toFolderJson(folder);
		// Only the root's children are returned, so the folder itself is not a node.
		response.getBody().getElement("children").setValue(json.getJson("children"));
		return ExecuteResult.createOkResult();
	}

	/**
	 * Directories named classes or lib are skipped at every depth. Other directories are processed
	 * recursively and kept even when empty. Files appear only when their name ends in 'xml' or
	 * 'properties', with their absolute path as data.
	 */
	private JsonObject toFolderJson(File folder) {
		JsonObject result = Json.createObject();
		result.putElement("label", folder.getName());
		JsonArray children = Json.createArray();
		result.putElement("children", children);
		// Entries appear in whatever order listFiles returns, which File does not guarantee.
		for (File sub : folder.listFiles()) {
			if (sub.isDirectory()) {
				if (Arrays.asList("classes", "lib").contains(sub.getName())) {
					continue;
				}
				JsonObject cjson = toFolderJson(sub);
				children.putElement(cjson);
			} else {
				if (sub.getName().endsWith("xml") || sub.getName().endsWith("properties")) {
					JsonObject cjson = Json.createObject();
					cjson.putElement("iconType", "file");
					cjson.putElement("label", sub.getName());
					cjson.putElement("data", sub.getAbsolutePath());
					children.putElement(cjson);
				}
			}
		}
		return result;
	}

	public ExecuteResult saveFile(ServiceMessage2 request, ServiceMessage2 response) throws IOException {
		String message = "Not allowed";
		// Outside development mode, the message stays 'Not allowed' and a default result is
		// returned without touching any file.
		if (!ServiceManager.getOSFConfig().isDevelopmentMode()) {
			response.getBody().getElement("message").setValue(message);
			return ExecuteResult.createResult();
		}
		OutputStream out = null;
		try {
			String content = request.getBody().getString("content");
			String path = request.getBody().getString("file");
			// fileInFolder rejects any path that resolves outside the application folder before
			// the stream is opened.
			File file = fileInFolder(new File(ARE.getProperty("APP_HOME").substring(5)), path);
			// FileOutputStream replaces the existing content, and the text is written as UTF-8
			// bytes.
			out = new FileOutputStream(file);
			out.write(content.getBytes(UTF_8));
			message = "保存成功";
		} catch (Exception e) {
			message = "失败" + e.getMessage();
			ARE.getLog(this.getClass()).error(e);
		} finally {
			// The return inside finally makes every outcome, success or failure, come back as an
			// OK result carrying the message.
			Tools.tryClose(out);
			try {
				response.getBody().getElement("message").setValue(message);
				return ExecuteResult.createOkResult();
			} catch (Exception e) {
				ARE.getLog(this.getClass()).error(e);
			}
		}
		return ExecuteResult.createResult();
	}

	public ExecuteResult saveServiceMeta(ServiceMessage2 request, ServiceMessage2 response) {
		if (!ServiceManager.getOSFConfig().isDevelopmentMode()) {
			response.getBody().getElement("message").setValue("Not allwod");
			return ExecuteResult.createResult();
		}
		JsonObject result = Json.createObject();
		try {
			String serviceCode = request.getBody().getString("serviceCode");
			serviceCode = ParameterUtil.getSafeParamter(serviceCode);
			ServiceMeta meta = ServiceManager.getServiceMeta(serviceCode);
			// data holds two objects. 'service' maps meta attribute names to string values, and
			// 'field' maps encoded field keys to string values.
			Json jsonObject = request.getBody().getJson("data");
			JsonObject jsonService = (JsonObject) jsonObject.getValue("service");
			JsonObject jsonField = (JsonObject) jsonObject.getValue("field");
			for (JsonElement je : jsonService.elementList()) {
				String attrName = je.getName();
				String value = (String) je.getValue();
				meta.setAttribute(attrName, value, true);
			}
			for (JsonElement je : jsonField.elementList()) {
				FieldMeta fm = null;
				// A field key is split on '@' into root, path segments and attribute name. For
				// 'reqbody@customer@name@label', the root is the request body, the path is
				// [customer, name] and the attribute is label.
				String[] nameSegs = je.getName().split("@");
				String[] path = new String[nameSegs.length - 2];
				System.arraycopy(nameSegs, 1, path, 0, path.length);
				FieldMeta rootMeta = null;
				if ("reqbody".equals(nameSegs[0])) {
					rootMeta = meta.getRequestBodyMeta();
				} else if ("resbody".equals(nameSegs[0])) {
					rootMeta = meta.getResponseBodyMeta();
				} else {
					// Any root other than reqbody or resbody aborts the whole save through the
					// catch below.
					throw new RuntimeException("save.service.meta编程错误");
				}
				FieldMeta des = rootMeta.findChild(path);
				// A path that matches no field is skipped without notice.
				if (des != null) {
					String attrName = nameSegs[nameSegs.length - 1];
					String value = (String) je.getValue();
					des.setAttribute(attrName, value);
				}
			}
			// Persists the meta once all service and field attributes have been set.
			meta.save();
			result.putElement("message", "保存成功");
		} catch (Exception e) {
			// Failures are reported in the message, and the result is still OK.
			result.putElement("message", "此服务不支持保存，" + e.getMessage());
			ARE.getLog(this.getClass()).error(e);
		} finally {
			JsonEncoder.encode(result);
			try {
				response.getBody().setValue(result);
			} catch (Exception e) {
				ARE.getLog(this.getClass()).error(e);
			}
		}
		return ExecuteResult.createOkResult();
	}

	public ExecuteResult getFiles(ServiceMessage2 request, ServiceMessage2 response) throws UnsupportedEncodingException {
		String content = "Not allwod";
		if (!ServiceManager.getOSFConfig().isDevelopmentMode()) {
			response.getBody().getElement("content").setValue(content);
			return ExecuteResult.createResult();
		}
		String path = ParameterUtil.getSafeParamter(request.getBody().getString("file"));
		// The path is URL-decoded before fileInFolder checks it, so the folder check sees the
		// decoded form.
		path = URLDecoder.decode(path, UTF_8);
		JsonObject result = Json.createObject();
		InputStream in = null;
		try {
			in = new FileInputStream(fileInFolder(new File(ARE.getProperty("APP_HOME").substring(5)), path));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int count = -1;
			// Reads in 1024-byte chunks until end of stream, then decodes the whole buffer as
			// UTF-8 in one step, so multi-byte characters split across chunks stay intact.
			while (((count = in.read(buff)) != -1)) {
				baos.write(buff, 0, count);
			}
			content = new String(baos.toByteArray(), UTF_8);
		} catch (Exception e) {
			// A read failure, including a path outside the folder, is returned as content text
			// with an OK result.
			content = "失败" + e.getMessage();
		} finally {
			Tools.tryClose(in);
			JsonEncoder.encode(result);
			try {
				response.getBody().getElement("content").setValue(content);
				return ExecuteResult.createOkResult();
			} catch (Exception e) {
				ARE.getLog(this.getClass()).error(e);
			}
		}
		return ExecuteResult.createResult();
	}

	/**
	 * 查询当前Servlet中的Servlet Runtime信息。
	 */
	private void servletRuntimeInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Writes the result JSON straight to the servlet response. Each early return still passes
		// through finally, so a message-only result is written as well.
		JsonObject result = Json.createObject();
		try {
			ZkServiceData data = null;
			String servletName = req.getParameter("servletName");
			servletName = ParameterUtil.getSafeParamter(servletName);
			// A servletName selects the local server's monitor, together with its rate limiter's
			// total waiting count. Otherwise, a cluster URL is queried remotely.
			if (!StringX.isEmpty(servletName)) {
				ServerModel server = ServerModel.getLocalServer(servletName);
				ServerMonitor monitor = server.getMonitor();
				if (monitor == null) {
					result.putElement("message", servletName + "没有启用monitor，无法查看运行信息");
					return;
				}
				data = monitor.getAsZKData();
				data.setLabel(servletName);
				if (server.getRateLimiter() != null) {
					int waitingCount = server.getRateLimiter().getAllWaitingCount();
					data.setWaiting(waitingCount);
				}
				ARE.getLog().trace("getLocalMonitorRuntime");
			} else {
				String url = req.getParameter("url");
				url = ParameterUtil.getSafeParamter(url);
				// Only URLs registered in ZooKeeper are contacted.
				if (!isClusterServerUrl(url)) {
					result.putElement("message", "集群中没有URL为" + url + "的服务器");
					return;
				}
				Matcher m = Pattern.compile(".*?//.*?/.*?/").matcher(url);
				if (m.find()) {
					String managementUrl = m.group() + "osfmanagement?action=servletruntime&url=" + url;
					URL serviceUrl = new URL(managementUrl);
					HttpURLConnection conn = (HttpURLConnection) serviceUrl.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "text/utf-8; charset=utf-8");
					// Only a ten-second connect timeout is set here. No read timeout is set.
					conn.setConnectTimeout(10 * 1000);
					if (conn.getResponseCode() != 200) {
						result.putElement("message", "获取远程服务器信息错误:" + conn.getResponseCode() + "," + conn.getResponseMessage());
						return;
					}
					InputStream in = null;
					ObjectInputStream oin = null;
					try {
						in = conn.getInputStream();
						// The reply is read as one serialized ZkServiceData through the
						// class-restricted stream.
						oin = openZkDataStream(in);
						data = (ZkServiceData) oin.readObject();
					} finally {
						// Both streams are closed in finally, whether reading succeeded or not.
						Tools.tryClose(in);
						Tools.tryClose(oin);
					}
					if (!data.isRuntimeEnabled()) {
						result.putElement("message", url + " 没有启用monitor，无法查看运行信息");
						return;
					}

				}
			}
			result.putElement("data", data);
		} catch (Exception e) {
			result.putElement("message", "报错，" + e.getMessage());
			ARE.getLog(this.getClass()).error(e);
		} finally {
			String str = JsonEncoder.encode(result);
			try {
				resp.getWriter().write(str);
			} catch (Exception e) {
				ARE.getLog(this.getClass()).error(e);
			}
		}
	}

	public ExecuteResult servletRuntimeInfo(ServiceMessage2 request, ServiceMessage2 response) throws Exception {
		JsonObject result = Json.createObject();
		try {
			ZkServiceData data = null;
			String servletName = request.getBody().getString("servletName");
			servletName = ParameterUtil.getSafeParamter(servletName);
			// Same lookup as the servlet variant, but every problem is thrown instead of being
			// written as a message.
			if (!StringX.isEmpty(servletName)) {
				ServerModel server = ServerModel.getLocalServer(servletName);
				ServerMonitor monitor = server.getMonitor();
				if (monitor == null) {
					throw new Exception(servletName + "没有启用monitor,无法查看运行信息");
				}
				data = monitor.getAsZKData();
				data.setLabel(servletName);
				if (server.getRateLimiter() != null) {
					int waitingCount = server.getRateLimiter().getAllWaitingCount();
					data.setWaiting(waitingCount);
				}
				ARE.getLog().trace("getLocalMonitorRuntime");
			} else {
				String url = request.getBody().getString("url");
				url = ParameterUtil.getSafeParamter(url);
				if (!isClusterServerUrl(url)) {
					throw new Exception("集群中没有URL为" + url + "的服务器");
				}
				Matcher m = Pattern.compile(".*?//.*?/.*?/").matcher(url);
				if (m.find()) {
					String managementUrl = m.group() + "osfmanagement?action=servletruntime&url=" + url;
					URL serviceUrl = new URL(managementUrl);
					HttpURLConnection conn = (HttpURLConnection) serviceUrl.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "text/utf-8; charset=utf-8");
					conn.setConnectTimeout(10 * 1000);
					if (conn.getResponseCode() != 200) {
						throw new Exception("获取远程服务器信息错误:" + conn.getResponseCode() + "," + conn.getResponseMessage());
					}
					InputStream in = null;
					ObjectInputStream oin = null;
					try {
						in = conn.getInputStream();
						oin = openZkDataStream(in);
						data = (ZkServiceData) oin.readObject();
					} finally {
						Tools.tryClose(in);
						Tools.tryClose(oin);
					}
					if (!data.isRuntimeEnabled()) {
						throw new Exception(url + " 没有启用monitor，无法查看运行信息");
					}

				}
			}
			// If the URL did not match the pattern, data is still null here.
			result.putElement("data", data);
		} catch (Exception e) {
			ARE.getLog(this.getClass()).error(e);
			// Errors are logged and rethrown with a prefix. The original exception is not attached
			// as the cause.
			throw new Exception("报错，" + e.getMessage());
		}
		response.getBody().setValue(result);
		return ExecuteResult.createOkResult();
	
	}

	/**
	 * 是否为ZooKeeper中登记的服务器URL（服务运行状况树中各服务器的url），只从这些服务器读取运行信息
	 */
	public static boolean isClusterServerUrl(String url) {
		// Scans the cluster runtime keys of every ZooKeeper-enabled local server and needs an
		// exact string match on URL. With no ZooKeeper-enabled server, the answer is false.
		for (ServerModel server : ServerModel.getLocalServers()) {
			if (server.isZKEnabled()) {
				for (ZkServiceData key : server.getZkPlugin().getClusterServiceRuntimes().keySet()) {
					if (key.getUrl().equals(url)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 配置文件目录中的文件；目录外的路径不允许读写
	 */
	public static File fileInFolder(File folder, String path) throws IOException {
		// Both sides are canonicalized, which resolves '..' and symbolic links. Path.startsWith
		// compares whole name elements, so a folder /a/b does not contain /a/bc. A relative path
		// is resolved against the process working directory, not against the folder.
		File file = new File(path).getCanonicalFile();
		if (!file.toPath().startsWith(folder.getCanonicalFile().toPath())) {
			throw new IOException(path + "不在配置文件目录" + folder + "中");
		}
		return file;
	}

	/**
	 * Each class is resolved normally and then accepted only if its element type, after unwrapping
	 * arrays, is primitive, is ZkServiceData or one of its supertypes, or has a name starting with
	 * java.lang., java.util. or java.math. (subpackages included). Anything else raises
	 * InvalidClassException before the object is built.
	 */
	private static ObjectInputStream openZkDataStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> type = super.resolveClass(desc);
				Class<?> base = type;
				while (base.isArray()) {
					base = base.getComponentType();
				}
				String name = base.getName();
				if (base.isPrimitive() || base.isAssignableFrom(ZkServiceData.class) || name.startsWith("java.lang.")
						|| name.startsWith("java.util.") || name.startsWith("java.math.")) {
					return type;
				}
				throw new InvalidClassException(desc.getName(), "unexpected class");
			}
		};
	}
}
