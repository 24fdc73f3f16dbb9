/*
 * Serves an HTTP management console for registered services. A GET on the "/osf" servlet path
 * forwards to the service-tree page; every other request goes through doPost, which reads the
 * body, picks a handler by the "action" parameter and writes a JSON reply. Handlers read service
 * metadata and runtime figures from ServiceManager, OSFManager, ManagementService and the local
 * ServerModel instances, then reshape the nested JSON those produce into label/children trees.
 * Runtime data for a cluster member comes either from ZooKeeper or from a second HTTP call to that
 * member's "servletruntime" action, which answers with a Java-serialized ZkServiceData. Saving
 * files or metadata and browsing config files only proceed when the OSF config reports development
 * mode.
 */
package com.velvora.osf.server;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonArray;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.common.ZooKeeperPlugin;
import com.velvora.osf.innerservice.ManagementService;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.runtime.ServerMonitor;
import com.velvora.osf.runtime.ServiceRuntime;
import com.velvora.osf.runtime.ZkServiceData;
import com.velvora.osf.tool.Tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服务管理客户端的操作代理类
 *
 */
public class ManagementServlet extends HttpServlet {

	/**
	 * Charset name used both for URL-decoding parameters and for encoding response and file bytes.
	 */
	private static final String UTF_8 = "utf-8";
	private static final long serialVersionUID = 1L;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ARE.getLog(getClass()).info("服务治理:实例化ManagementServlet完毕");
	}
	
	/**
	 * Only the exact servlet path "/osf" shows the page; any other mapped path is handled as an
	 * action request, so GET and POST accept the same actions.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		 String path = request.getServletPath();
		 if("/osf".equals(path)){
			 request.getRequestDispatcher("/osfmanagement/service/servicetree.jsp").forward(request, response);
		 }else{
			 doPost(request, response);
		 }
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// The whole body is read before the action is known, and its lines are joined with no line
		// terminators; savefile and saveServiceMeta decode this string as JSON.
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = req.getReader();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		String formData = sb.toString();
		String action = ParameterUtil.getSafeParamter(req.getParameter("action"));
		// Stays true except for servletruntime, whose handler writes to the raw output stream;
		// under the Servlet API, calling getWriter after getOutputStream throws
		// IllegalStateException, so the final flush is skipped there.
		boolean needFlush = true;
		try {
			if(action != null){
				ARE.getLog(getClass()).trace("osfmanagement/action : " + action);
				resp.setContentType("json");
				resp.setCharacterEncoding(UTF_8);
				resp.addHeader("Access-Control-Allow-Origin", "*");//允许跨域
				// The first two checks are separate ifs outside the else-if chain, but since
				// action equals only one string, at most one handler runs; an unknown action
				// writes nothing and the response is just flushed.
				if(action.equals("servicetree")){
					serviceMetaTree(req, resp);
				}
				if(action.equals("servicemetaattr")){
					serviceMetaAttr(req, resp);
				}
				if(action.equals("servicemetapart")){
					serviceMetaPart(req, resp);
				}else if(action.equals("serviceruntimetree")){
					serviceRuntimeTree(req, resp);
				}else if(action.equals("runtimeinfo")){
					runtimeInfo(req, resp);
				}else if(action.equals("servletruntimeinfo")){
					servletRuntimeInfo(req, resp);
				}else if(action.equals("savefile")){
					saveFile(formData, resp);
				}else if(action.equals("saveServiceMeta")){
					saveServiceMeta(formData, req, resp);
				}else if(action.equals("configfiles")){
					configFiles(req, resp);
				}else if(action.equals("getfile")){
					getFile(req, resp);
				}else if(action.equals("reload")){
					reload(resp);
				}else if(action.equals("setserviceenabled")){
					setServiceEnabled(req, resp);
				}else if(action.equals("servletruntime")){
					needFlush = false;
					servletRuntime(req, resp);
				}
			}else{
				// With no action parameter the request falls back to the same page doGet shows for
				// "/osf".
				req.getRequestDispatcher("/osfmanagement/service/servicetree.jsp").forward(req, resp);
			}
		} catch (Exception e) {
			// Failures that escape a handler are logged with the request path and answered with a
			// fixed text, not JSON; handlers that build a result object catch their own errors and
			// reply in JSON instead.
			ARE.getLog(getClass()).error(req.getServletPath() + req.getPathInfo(), e);
			resp.getWriter().write("发生了错误");
		}finally{
			if(needFlush){
				resp.getWriter().flush();
			}
		}
	}


	/**
	 * 服务元数据树
	 */
	private void serviceMetaTree(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException, Exception, IOException {
		String queryStr = ParameterUtil.getSafeParamter(req.getParameter("queryStr"));
		// The parameter is URL-decoded again after the container's own decoding, so the client
		// sends it encoded twice.
		queryStr = URLDecoder.decode(queryStr, UTF_8);
		String json = getServiceTreeJson(queryStr);
		resp.getWriter().write(json);
	}

	/**
	 * 获取服务的全部属性
	 */
	private void serviceMetaAttr(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException, Exception, IOException {
		// This parameter is not passed through ParameterUtil; if it is absent the decode call
		// throws and doPost's catch writes the error text.
		String codeOrName = req.getParameter("codeOrName");
		codeOrName = URLDecoder.decode(codeOrName, UTF_8);
		JsonObject serviceJson = getServiceMetaAttr(codeOrName);
		String json = JsonEncoder.encode(serviceJson);
		resp.getWriter().write(json);		
	}

	/**
	 * 返回指定服务元数据
	 * 
	 * @param codeOrName
	 * @return
	 */
	public static JsonObject getServiceMetaAttr(String codeOrName) {
		// Returns an empty object when no service matches codeOrName, so callers always receive an
		// object.
		JsonObject serviceJson = new JsonObject(false);
		ServiceMeta serviceMeta = OSFManager.getServiceMeta(codeOrName);
		if(serviceMeta!=null){
			for (String attr : serviceMeta.getAttributeNames(true)) {
				serviceJson.putElement(attr, serviceMeta.getAttribute(attr));
			}
			
		}
		
		return serviceJson;
	}

	/**
	 * 获取服务的所有信息，以JSON的方式返回
	 */
	private void serviceMetaPart(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException, Exception, IOException {
		String codeOrName = req.getParameter("codeOrName");
		codeOrName = URLDecoder.decode(codeOrName, UTF_8);
		ServiceMeta serviceMeta = OSFManager.getServiceMeta(codeOrName);
		// The lookup result goes to ManagementService unchecked, so an unknown code is handled by
		// getServiceMetasAsJson.
		JsonObject service = new ManagementService().getServiceMetasAsJson(serviceMeta);
		String json = JsonEncoder.encode(service);
		resp.getWriter().write(json);
	}

	/**
	 * 控制台获取服务缓存的运行观测信息
	 * 
	 * @param req
	 * @param resp
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 * @throws IOException
	 */
	private void serviceRuntimeTree(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException,
			Exception, IOException {
		String queryStr = ParameterUtil.getSafeParamter(req.getParameter("queryStr"));
		queryStr = URLDecoder.decode(queryStr, UTF_8);
		String json = getServiceRuntimesAsJson(queryStr);
		resp.getWriter().write(json);
	}

	private void reload(HttpServletResponse resp) throws IOException {
		// The reply carries only a message text chosen by the boolean that the reload returns.
		String message = ServiceManager.reloadServiceMetas()?"重载成功":"重载失败";
		JsonObject json = Json.createObject();
		json.putElement("message", message);
		String strJson = JsonEncoder.encode(json);
		resp.getWriter().write(strJson);
	}

	/**
	 * 控制台中启用禁用
	 */
	private void setServiceEnabled(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String serviceCode = ParameterUtil.getSafeParamter(req.getParameter("serviceCode"));
		// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
		// misspelled value disables the service.
		boolean enabled = Boolean.parseBoolean(req.getParameter("enabled"));
		ServiceMeta meta = ServiceManager.getServiceMeta(serviceCode);
		String message = enabled?"服务已启用":"服务已禁用";
		// An unknown code changes nothing and only replaces the message; the reply is still a
		// normal JSON message.
		if(meta == null){
			message = "无服务："+serviceCode; 
		}else if(enabled){
			ServiceManager.enableService(serviceCode);
		}else{
			ServiceManager.disableService(serviceCode);
		}
		JsonObject json = Json.createObject();
		json.putElement("message", message);
		String strJson = JsonEncoder.encode(json);
		resp.getWriter().write(strJson);
	}	
	
	/**
	 * 获取服务器运行信息并进行序列化
	 */
	private void servletRuntime(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Called by servletRuntimeInfo on another cluster member; url must equal a local server's
		// ZooKeeper URL exactly.
		String url = ParameterUtil.getSafeParamter(req.getParameter("url"));//获取URL参数
		for (ServerModel s : ServerModel.getLocalServers()) {
			if(s.getZkPlugin()!=null && s.getZkPlugin().getZkurl().equals(url)){
				ServerMonitor monitor = s.getMonitor();
				ZkServiceData data = null;
				// A server without a monitor still answers, with a record flagged
				// runtime-disabled, so the caller can report that instead of failing.
				if(monitor==null){
					data = new ZkServiceData();
					data.setRuntimeEnabled(false);
				}else{
					data = monitor.getAsZKData();					
				}
				// Data goes out as Java serialization on the raw output stream; the caller reads
				// it back with an ObjectInputStream limited by isRuntimeDataClass.
				ObjectOutputStream oout = new ObjectOutputStream(resp.getOutputStream());
				// Label, URL and weight come from this server's plugin and overwrite whatever the
				// monitor put in the record.
				data.setLabel(s.getName());
				data.setUrl(s.getZkPlugin().getZkurl());
				data.setServerWeight(s.getZkPlugin().getServerWeight());
				oout.writeObject(data);//序列化
				oout.flush();
				// Returns after the first matching server; later servers with the same URL are
				// never used.
				return;
			}
		}
		// No local server matched, so doPost's catch logs this and writes its error text.
		throw new Exception("无法获取服务器运行状态,没有servlet适配对应的URL："+url);
	}	
	
	/**
	 * 获取服务元数据
	 */
	private String getServiceTreeJson(String queryStr) throws Exception {
		ManagementService s = new ManagementService();
		// ManagementService builds a nested object keyed by name segments; rebuildMetaTree
		// reshapes it in place, and only the root's children array is sent.
		JsonObject json = s.getServiceMetasAsTree(Arrays.asList(ServiceManager.getServiceMetas()));
		rebuildMetaTree(json,"",queryStr);
		return JsonEncoder.encode(json.getElement("children").getValue());
	}
	
	/**
	 * 叶子节点带有metaTag属性
	 */
	private void rebuildMetaTree(JsonObject servicesJson, String treeItemNamePre, String queryStr) {
		// An empty object is left as it is, without children or label.
		if(servicesJson.size()<=0){
			return;
		}
		JsonArray children = Json.createArray();
		List<JsonElement> oldElementTable = servicesJson.elementList();
		// The element list is copied before clear() so the loop still sees the old entries after
		// the object is emptied.
		oldElementTable =new ArrayList<JsonElement>(oldElementTable);
		String label = (String) servicesJson.getValue("label");
		// After clearing, the node holds only "children" and "label"; all its other keys are
		// dropped.
		servicesJson.clear();
		servicesJson.putElement("children", children);
		servicesJson.putElement("label", label);
		for (JsonElement je : oldElementTable) {
			// Non-object values, such as the label a parent added, are skipped.
			if (!(je.getValue() instanceof JsonObject))
				continue;
			JsonObject cjson = (JsonObject) je.getValue();
			// Objects without metaTag are branches; a branch is kept only if at least one leaf
			// survives beneath it, so filtering by queryStr also prunes empty branches.
			if (cjson.getElement("metaTag") == null) {
				// itemName builds a dotted path, e.g. "" then ".order" then ".order.create", which
				// is only handed down the recursion.
				String itemName = treeItemNamePre + "." + je.getName();
				cjson.putElement("label", je.getName());
				rebuildMetaTree(cjson,itemName,queryStr);
				Json grandchildren = (Json) cjson.getValue("children");
				if(grandchildren!=null && grandchildren.size()>0){
					children.putElement(cjson);
				}
			} else {
				JsonObject service = (JsonObject) cjson.getValue("meta");
				String serviceCode = (String) service.getValue("code");
				String serviceLabel = (String) service.getValue("label");
				String serviceName = (String) service.getValue("name");
				String methodName = (String) cjson.getValue("methodName");
				// Case-insensitive match on code, label or name: for queryStr "Pay", a service
				// coded "payment.query" is kept. An empty query keeps all leaves.
				if(!StringX.isEmpty(queryStr) && !serviceCode.toLowerCase().contains(queryStr.toLowerCase()) && 
						!serviceLabel.toLowerCase().contains(queryStr.toLowerCase()) &&
						!serviceName.toLowerCase().contains(queryStr.toLowerCase())){
					continue;
				}
				// The leaf is rebuilt: its meta object becomes "data" and gains a "url" to the
				// service info page, and its label becomes the method name plus the service label
				// in full-width parentheses.
				cjson.clear();
				//服务属性页面地址
				service.putElement("url", "/osfmanagement/service/serviceinfo.jsp?serviceCode="+serviceCode);
				//叶子节点图标类型
				cjson.putElement("iconType", "service"); 
				//服务属性数据
				cjson.putElement("data", service);
				//树节点展示名称
				String name = methodName + "（" + serviceLabel + "）";
				cjson.putElement("label", name);
				children.putElement(cjson);
			}
		}
	}

	/**
	 * 叶子节点带有methodName属性
	 */
	private void rebuildDataTree(JsonObject servicesJson, String treeItemNamePre) {
		// Same reshaping as rebuildMetaTree for runtime trees, but without query filtering; the
		// leaf's existing "data" object is kept and no url is added.
		if(servicesJson.size()<=0){
			return;
		}
		JsonArray children = Json.createArray();
		List<JsonElement> oldElementTable = servicesJson.elementList();
		oldElementTable =new ArrayList<JsonElement>(oldElementTable);
		String label = (String) servicesJson.getValue("label");
		servicesJson.clear();
		servicesJson.putElement("children", children);
		servicesJson.putElement("label", label);
		for (JsonElement je : oldElementTable) {
			if (!(je.getValue() instanceof JsonObject))
				continue;
			JsonObject cjson = (JsonObject) je.getValue();
			if (cjson.getElement("metaTag") == null) {
				String itemName = treeItemNamePre + "." + je.getName();
				cjson.putElement("label", je.getName());
				rebuildDataTree(cjson,itemName);
				// Casts children to JsonArray, the type rebuildDataTree itself stores under that
				// key.
				JsonArray grandchildren = (JsonArray) cjson.getValue("children");
				if(grandchildren!=null && grandchildren.size()>0){
					children.putElement(cjson);
				}
			} else {
				JsonObject service = (JsonObject) cjson.getValue("data");
				String shortName = (String) cjson.getValue("methodName");
				String serviceLabel = (String) service.getValue("label");
				cjson.clear();
				//叶子节点图标类型
				cjson.putElement("iconType", "service");
				//服务运行数据
				cjson.putElement("data", service);
				//树节点展示名称
				String name = shortName + "（" + serviceLabel + "）";
				cjson.putElement("label", name);
				children.putElement(cjson);
			}
		}
	}	
	
	/**
	 * 获取配置文件结构
	 * 
	 * @param resp
	 * @throws Exception 
	 */
	private void configFiles(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
		
		// Config browsing is only allowed in development mode; otherwise a JSON error object is
		// returned.
		if(!ServiceManager.getOSFConfig().isDevelopmentMode()){
			resp.getWriter().append("{\"error\":\"仅允许开发模式使用（runMode=Development）\"}");
			return;
		}
		
		// The tree is rooted at the application's WEB-INF directory as resolved by the container,
		// and only its children array is sent.
		File folder = new File(req.getServletContext().getRealPath("/WEB-INF"));
		ARE.getLog(getClass()).debug("WEB-INF绝对路径："+folder.getAbsolutePath());
		JsonObject json = toFolderJson(folder);
		String str = JsonEncoder.encode(json.getValue("children"));
		resp.getWriter().write(str);
	}

	/**
	 * 把一个目录转换为Json,只保留xml文件和properties文件
	 * @param folder
	 * @return
	 */
	private JsonObject toFolderJson(File folder) {
		JsonObject result = Json.createObject();
		result.putElement("label", folder.getName());
		JsonArray children = Json.createArray();
		result.putElement("children", children);
		for (File sub : folder.listFiles()) {
			if (sub.isDirectory()) {
				// "classes" and "lib" directories are skipped at every depth; other directories
				// are included even when they hold no matching files.
				if (!Arrays.asList("classes","lib").contains(sub.getName())) {
					JsonObject cjson = toFolderJson(sub);
					children.putElement(cjson);
				}
			} else {
				// The suffix test has no dot, so any name ending in "xml" or "properties" matches;
				// each file leaf carries its absolute path as data.
				if(sub.getName().endsWith("xml") || sub.getName().endsWith("properties")){
					JsonObject cjson = Json.createObject();
					cjson.putElement("iconType","file");
					cjson.putElement("label", sub.getName());
					cjson.putElement("data", sub.getAbsolutePath());
					children.putElement(cjson);
				}
			}
		}
		return result;
	}
	
	/**
	 * 保存文件
	 * 
	 * @param data
	 * @param resp
	 * @throws IOException 
	 */
	private void saveFile(String data, HttpServletResponse resp) throws IOException {
		// Answers with plain text rather than JSON outside development mode.
		if(!ServiceManager.getOSFConfig().isDevelopmentMode()){
			resp.getWriter().write("Not allowed");
			return;
		}
		JsonObject result = Json.createObject();
		OutputStream out = null;
		try {
			// The body must be a JSON object with "content" and "file"; the target is resolved by
			// ManagementService.fileInFolder against WEB-INF, and any failure, including a missing
			// key, becomes the failure message.
			Json json = JsonDecoder.decode(data);
			String content = (String) json.getValue("content");
			String path = (String) json.getValue("file");
			File file = ManagementService.fileInFolder(new File(getServletContext().getRealPath("/WEB-INF")), path);
			out = new FileOutputStream(file);
			// FileOutputStream opens without append, so the UTF-8 content replaces the file's
			// earlier contents.
			out.write(content.getBytes(UTF_8));
			result.putElement("message", "保存成功");
		} catch (Exception e) {
			result.putElement("message", "失败" + e.getMessage());
			ARE.getLog(getClass()).error(e);
		} finally {
			// The stream is closed and the JSON reply written in finally, so the client gets a
			// message on success and on failure.
			Tools.tryClose(out);
			String str = JsonEncoder.encode(result);
			try {
				resp.getWriter().write(str);
			} catch (Exception e) {
				ARE.getLog(getClass()).error(e);
			}
		}
	}	
	
	/**
	 * 保存服务元数据
	 */
	private void saveServiceMeta(String data,
			HttpServletRequest req,
			HttpServletResponse resp
			) throws IOException {
		if(!ServiceManager.getOSFConfig().isDevelopmentMode()){
			resp.getWriter().write("Not allowed");
			return;
		}
		JsonObject result = Json.createObject();
		try {
			// An unknown serviceCode leaves meta null; the first setAttribute then throws and the
			// reply reports the service as not saveable.
			String serviceCode = ParameterUtil.getSafeParamter(req.getParameter("serviceCode"));
			ServiceMeta meta = ServiceManager.getServiceMeta(serviceCode);
			Json jsonObject = JsonDecoder.decode(data);
			JsonObject jsonService = (JsonObject)jsonObject.getValue("service");
			JsonObject jsonField = (JsonObject) jsonObject.getValue("field");
			// The "service" object maps attribute names to string values; a non-string value fails
			// the cast and aborts the save.
			for(JsonElement je : jsonService.elementList()){
				String attrName = je.getName();
				String value = (String) je.getValue();
				meta.setAttribute(attrName,value,true);
			}
			for(JsonElement je : jsonField.elementList()){
				FieldMeta fm = null;
				// Field keys look like "reqbody@order@amount@label": the first segment picks the
				// body, the middle ones form the path ["order","amount"], and the last names the
				// attribute. A key with fewer than two segments gives a negative array size, which
				// throws and aborts the save.
				String[] nameSegs = je.getName().split("@");
				//名称各段：0为reqbody/resbody，中间为字段路径，最后一个为属性名
				String[] path = new String[nameSegs.length-2];
				System.arraycopy(nameSegs, 1, path, 0, path.length);
				FieldMeta rootMeta = null;
				if("reqbody".equals(nameSegs[0])){
					rootMeta = meta.getRequestBodyMeta();
				}else if("resbody".equals(nameSegs[0])){
					rootMeta = meta.getResponseBodyMeta();
				}else{
					throw new RuntimeException("save.service.meta编程错误");
				}
				FieldMeta des = rootMeta.findChild(path);
				// A path that matches no field is skipped without failing the save.
				if(des!=null){
					String attrName = nameSegs[nameSegs.length-1];
					String value = (String) je.getValue();
					des.setAttribute(attrName, value);
				}
			}
			// Attributes are changed in memory and persisted once here, so an earlier exception
			// means save() is never called.
			meta.save();
			result.putElement("message", "保存成功");
		} catch (Exception e) {
			result.putElement("message", "此服务不支持保存，" + e.getMessage());
			ARE.getLog(getClass()).error(e);
		} finally {
			String str = JsonEncoder.encode(result);
			try {
				resp.getWriter().write(str);
			} catch (Exception e) {
				ARE.getLog(getClass()).error(e);
			}
		}		
	}
	
	/**
	 * 单个servlet服务的运行指标
	 */
	private void runtimeInfo(HttpServletRequest req,
			HttpServletResponse resp
			) throws IOException {
		JsonObject result = Json.createObject();
		try {
			ZkServiceData data = null;
			// A non-empty serviceId reads the named servlet's local monitor; otherwise the record
			// is read from ZooKeeper at zkpath.
			String serviceId = ParameterUtil.getSafeParamter(req.getParameter("serviceId"));
			String servletName = ParameterUtil.getSafeParamter(req.getParameter("servletName"));
			if(!StringX.isEmpty(serviceId)){
				ServerModel server = ServerModel.getLocalServer(servletName);
				ServerMonitor monitor = server.getMonitor();
				if(monitor==null){
					result.putElement("message", servletName+"没有启用monitor,无法查看运行信息");
					// Returning inside try still runs finally, so the client gets this message as
					// JSON.
					return;
				}
				//Servlet 本地 Server监控
				ServiceRuntime sr = monitor.getServiceRuntime(serviceId);
				// A service with no runtime record yields an empty ZkServiceData rather than an
				// error.
				data = sr==null?new ZkServiceData():sr.toZkServiceData();
				if(server.getRateLimiter()!=null && sr!=null){
					int waitingCount = server.getRateLimiter().getWaitingCount(sr.getServiceId());
					data.setWaiting(waitingCount);						
				}
			}else{
				// Any local server's ZooKeeper plugin is used for the read; zkpath names the data
				// node.
				ZooKeeperPlugin zk = ServerModel.getAnyZKPlugin();
				if(zk == null){
					result.putElement("message", "没有启用zookeeper，无法查看运行信息");
					return;
				}else{
					String zkpath = ParameterUtil.getSafeParamter(req.getParameter("zkpath"));
					try {
						//ZK服务器 运行时监控
						data = zk.readData(zkpath);
						if(!data.isRuntimeEnabled()){
							result.putElement("message", data.getUrl()+" 没有启用monitor，无法查看运行信息");
							return;
						}
					} catch (Exception e) {
						// Any read failure is reported as a changed ZooKeeper tree, asking the
						// client to reload the page.
						result.putElement("message", "ZK目录已变更，请刷新整个页面");
						return;
					}
				}
			}
			result.putElement("data", data);
		}catch (Exception e) {
			result.putElement("message", "报错，" + e.getMessage());
			ARE.getLog(getClass()).error(e);
		}finally{
			String str = JsonEncoder.encode(result);
			try {
				resp.getWriter().write(str);
			} catch (Exception e) {
				ARE.getLog(getClass()).error(e);
			}
		}		
	}	
	
	/**
	 * Servlet实例服务的运行指标
	 */
	private void servletRuntimeInfo(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		
		JsonObject result = Json.createObject();
		try {
			ZkServiceData data = null;
			String servletName = ParameterUtil.getSafeParamter(req.getParameter("servletName"));
			// A non-empty servletName reads the local monitor directly; otherwise the member with
			// that URL is queried over HTTP.
			if(!StringX.isEmpty(servletName)){
				ServerModel server = ServerModel.getLocalServer(servletName);
				ServerMonitor monitor = server.getMonitor();
				if(monitor==null){
					result.putElement("message", servletName+"没有启用monitor，无法查看运行信息");
					return;
				}
				data = monitor.getAsZKData();
				data.setLabel(servletName);
				if(server.getRateLimiter()!=null){
					int waitingCount = server.getRateLimiter().getAllWaitingCount();
					data.setWaiting(waitingCount);						
				}
				ARE.getLog().trace("getLocalMonitorRuntime");
			}else{
				String url = ParameterUtil.getSafeParamter(req.getParameter("url"));
				// The URL must belong to a known cluster server before any connection is made.
				if(!ManagementService.isClusterServerUrl(url)){
					result.putElement("message", "集群中没有URL为"+url+"的服务器");
					return;
				}
				Matcher m = Pattern.compile(".*?//.*?/.*?/").matcher(url);
				if(m.find()){
					String managementUrl = m.group()+"osfmanagement?action=servletruntime&url="+URLEncoder.encode(url, UTF_8);
					URL serviceUrl = new URL(managementUrl);
					HttpURLConnection conn = (HttpURLConnection) serviceUrl.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "text/utf-8; charset=utf-8");
					conn.setConnectTimeout(10000);
					if(conn.getResponseCode()!= HttpURLConnection.HTTP_OK){
						result.putElement("message", "获取远程服务器信息错误:"+conn.getResponseCode()+","+conn.getResponseMessage());
						return;
					}
					//读取并反序列化ZkServiceData
					InputStream in = null;
					ObjectInputStream oin = null;
					try {
						in = conn.getInputStream();
						// resolveClass is overridden so each class named in the stream is checked
						// by isRuntimeDataClass before loading; any other class raises
						// InvalidClassException.
						oin = new ObjectInputStream(in) {
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								if (!isRuntimeDataClass(desc.getName())) {
									throw new InvalidClassException(desc.getName(), "不支持的类型");
								}
								return super.resolveClass(desc);
							}
						};
						data = (ZkServiceData) oin.readObject();
					} finally{
						Tools.tryClose(in);
						Tools.tryClose(oin);
					}
					// The remote server sends a runtime-disabled record when it has no monitor;
					// that becomes a message instead of data.
					if(!data.isRuntimeEnabled()){
						result.putElement("message", url+" 没有启用monitor，无法查看运行信息");
						return;
					}
				}
			}
			result.putElement("data", data);
		}catch (Exception e) {
			result.putElement("message", "报错，" + e.getMessage());
			ARE.getLog(getClass()).error(e);
		}finally{
			String str = JsonEncoder.encode(result);
			try {
				resp.getWriter().write(str);
			} catch (Exception e) {
				ARE.getLog(getClass()).error(e);
			}
		}		
	}
	
	/**
	 * 判断反序列化的类是否属于运行数据可包含的类型
	 */
	private static boolean isRuntimeDataClass(String name) {
		// Leading "[" marks are stripped first, e.g. "[[Ljava.util.List;" becomes
		// "Ljava.util.List;" and then "java.util.List".
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		// A single remaining character is a primitive array code, such as "I" from "[I", and is
		// accepted.
		if (n.length() == 1) {
			return true;
		}
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		// Accepted names lie in ZkServiceData's own package or under java.lang, java.util or
		// java.math; the trailing dot stops a package that only shares the prefix, such as
		// "java.langx", from matching.
		return n.startsWith(ZkServiceData.class.getPackage().getName() + ".")
				|| n.startsWith("java.lang.")
				|| n.startsWith("java.util.")
				|| n.startsWith("java.math.");
	}
	
	/**
	 * 获取文件内容
	 */
	private void getFile(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Answers with plain text outside development mode.
		if(!ServiceManager.getOSFConfig().isDevelopmentMode()){
			resp.getWriter().write("Not allowed");
			return;
		}
		String path = ParameterUtil.getSafeParamter(req.getParameter("file"));
		// Decoded again after the container's decoding, as with the tree queries.
		path = URLDecoder.decode(path, UTF_8);
		JsonObject result = Json.createObject();
		InputStream in = null;
		// The path is resolved by ManagementService.fileInFolder against WEB-INF, as in saveFile.
		try {
			in = new FileInputStream(ManagementService.fileInFolder(new File(getServletContext().getRealPath("/WEB-INF")), path));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads in 1024-byte chunks into memory and decodes the whole file as UTF-8 at once.
			byte[] buff = new byte[1024];
			
			int count = -1;
			while((count = in.read(buff)) != -1){
				baos.write(buff,0,count);
			}
			String str = new String(baos.toByteArray(), UTF_8);
			result.putElement("content", str);
		} catch (Exception e) {
			// Errors go into "content" with a prefix, so the client shows them where the file text
			// would be.
			result.putElement("content","失败" + e.getMessage());
		} finally {
			Tools.tryClose(in);
			String str = JsonEncoder.encode(result);
			try {
				resp.getWriter().write(str);
			} catch (Exception e) {
				ARE.getLog(getClass()).error(e);
			}
		}		
	}
	
	/**
	 * 获取各服务器上服务的运行信息
	 */
	private String getServiceRuntimesAsJson(String queryStr) throws AREException {
		// LinkedHashMap keeps entries in insertion order, so the tree lists servers in the order
		// they were added here.
		Map<ZkServiceData, List<ZkServiceData>> serverData = new LinkedHashMap<ZkServiceData, List<ZkServiceData>>();
		for (ServerModel server : ServerModel.getLocalServers()) {
			//连接了zk的
			if (server.isZKEnabled()) {
				// A ZooKeeper-connected server contributes its whole cluster's runtime map, and
				// each such server adds its map into the same map.
				ZooKeeperPlugin zkp = server.getZkPlugin();
				serverData.putAll(zkp.getClusterServiceRuntimes());
				continue;
			} 
			//本地的
			List<ZkServiceData> list = new ArrayList<ZkServiceData>();
			String label = "本地(非集群):"+server.getName();
			// Local servers get a synthetic key whose url is the server name and whose zkpath is
			// never set; that empty zkpath later marks them as local.
			ZkServiceData key = new ZkServiceData();
			key.setUrl(server.getName());
			if(server.isMonitorEnabled()){
				for(ServiceRuntime sr : server.getMonitor().getServiceRuntimes()){
					ZkServiceData data = sr.toZkServiceData();
					if(server.getRateLimiter()!=null){
						int waitingCount = server.getRateLimiter().getWaitingCount(sr.getServiceId());
						data.setWaiting(waitingCount);						
					}
					list.add(data);
				}
			}else{
				// Without a monitor, each service is listed from its metadata and flagged
				// runtime-disabled, so it still appears in the tree.
				label = "本地"+server.getName()+"未启用监控";
				for (ServiceMeta sm : server.getServiceMetas()) {
					ZkServiceData data = new ZkServiceData();
					data.setServiceId(sm.getIdentifier());
					data.setLabel(sm.getLabel());
					data.setRuntimeEnabled(false);
					list.add(data);
				}
			}
			key.setLabel(label);
			serverData.put(key,list);
		}
		
		//根据查询条件过滤服务
		if(!StringX.isEmpty(queryStr)){
			// Filtering here is case-sensitive: a server whose label contains the query keeps all
			// its services, otherwise only services whose id contains it stay. Servers left with
			// no services are still listed.
			for(Map.Entry<ZkServiceData, List<ZkServiceData>> e : serverData.entrySet()){
				if(e.getKey().getLabel().contains(queryStr)){
					continue;
				}else{
					// Matches are collected first and removed after the loop, so the list is not
					// changed while it is being iterated.
					List<ZkServiceData> todelete = new ArrayList<ZkServiceData>();
					for(ZkServiceData data : e.getValue()){
						if(!data.getServiceId().contains(queryStr)){
							todelete.add(data);
						}
					}
					e.getValue().removeAll(todelete);
				}
			}
		}
		
		JsonArray root = Json.createArray();
		ManagementService ms = new ManagementService();
		for (Map.Entry<ZkServiceData, List<ZkServiceData>> e : serverData.entrySet()) {
			Map<String, String> exAttrs = null;
			// Keys without a zkpath are local servers; their name is handed to ManagementService
			// as a "servletName" extra attribute.
			if(StringX.isEmpty(e.getKey().getZkpath())){
				exAttrs = new HashMap<String, String>();
				exAttrs.put("servletName", e.getKey().getUrl());
			}
			JsonObject level1 = ms.getServiceDataAsTree(e.getValue(),exAttrs);
			rebuildDataTree(level1,"");
			level1.putElement("label", e.getKey().getLabel());
			level1.putElement("iconType","server");
			// The key is encoded and decoded again so that the server record is attached as a JSON
			// value.
			String jstr = JsonEncoder.encode(e.getKey());
			level1.putElement("data",JsonDecoder.decode(jstr));
			root.putElement(level1);
		}
		return JsonEncoder.encode(root);
	}
}
