/*
 * Holds one service's definition: its identity strings, runtime limits, free-form attributes and
 * the field metadata for its heads and bodies. The request and response bodies can be loaded
 * lazily: their getters call loadBodyMeta, which runs the ServiceMetaBodyLoader until
 * bodyMetaLoaded becomes true, and both the flag check and the load are synchronized on the
 * instance. getAttribute and setAttribute map a fixed set of names to typed fields and send every
 * other name to the attributes map, which isVersion2 also reads before it falls back to the server
 * model and the global config. bodyLoader, serviceSource and defineError are transient, so a
 * deserialized copy has no loader and no source, and readObject gives it an empty error buffer.
 */
package com.velvora.osf;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.message.AppHead;
import com.velvora.osf.message.SysHead;
import com.velvora.osf.server.ServerModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 定义一个服务的元数据，以及相关信息
 */
public class ServiceMeta implements Serializable {

	private static final long serialVersionUID = 7099710120148028361L;
	/**
	 * The variable save the code.
	 */
	private String code;
	/**
	 * The variable save the services name.
	 */
	private String name;
	/**
	 * The variable save the label.
	 */
	private String label;
	/**
	 * The variable for attribute of describe.
	 */
	private String describe = "";
	/**
	 * The variable save the services method.
	 */
	private String method;

	//用于排序的，缺省等于name
	private String sortPath;
	
	/**
	 * The variable save attribute.
	 */
	private Map<String, String> attributes = new LinkedHashMap<String, String>();

	/**
	 * 如果采用延迟加载，这个类需要告知怎么加载，在加载后，需要将bodyMetaLoaded标记为true
	 */
	private transient ServiceMetaBodyLoader bodyLoader;

	/**
	 * 属性说明是否启用服务
	 */
	private boolean enabled = true;
	/**
	 * 属性说明服务作者的信息
	 */
	private String dono;

	private String responseVarName;
	private String requestVarName;
	/**
	 * The variable save the responsetype.
	 */
	private String responseType;

	/**
	 * true: 请求体和返回体都已经加载
	 */
	private boolean bodyMetaLoaded;

	/**
	 * 个性 application head fields
	 */
	private FieldMeta appHeadMeta = AppHead._getAppHeadMeta();
	/**
	 * 个性 system head fields
	 */
	private FieldMeta sysHeadMeta = SysHead._getSysHeadMeta();
	/**
	 * 个性 Request fields
	 */
	private FieldMeta requestBodyMeta;
	/**
	 * Response fields
	 */
	private FieldMeta responseBodyMeta;
	// 扩展了服务额外的body
	private Map<String, FieldMeta> attachedMetas = new HashMap<String, FieldMeta>();

	/** 服务ExAppHead,有一个特殊的根，类型为object */
	private FieldMeta appExHeadMeta = new FieldMeta("exAppHead", "", "object", "", new ArrayList<FieldMeta>());
	/** 服务ExSysHead,有一个特殊的根，类型为object */
	private FieldMeta sysExHeadMeta = new FieldMeta("exSysHead", "", "object", "", new ArrayList<FieldMeta>());

	/**
	 * 服务定义错误信息
	 */
	private transient StringBuilder defineError = new StringBuilder();

	/**
	 * 服务终端内最大线程数
	 */
	private int threadSize = 100000;

	/**
	 * 服务提供方，对客户端等待返回超时设置。
	 */
	private long clientMaxWait = 0;

	/**
	 * 服务提供方每秒流量控制
	 */
	private double rateLimit = 100000;

	/**
	 * 注保的路径（客户端调用） key : serverid租约key,value:注保路径
	 */
	private Map<String,String> zkpaths = new HashMap<String,String>();

	/**
	 * 服务定义所在的xml文件路径
	 */
	private String xmlPath;
	
	/**
	 * 服务来源
	 */
	private transient ServiceSource serviceSource;
	
	/**
	 * 异步执行的服务
	 */
	private boolean asynchronous = false;
	
	/**
	 * String field type validation has high accuracy
	 */
	private boolean fieldTypeStrict = false;

	/**
	 * 服务别名
	 */
	private String alias;

	/**
	 * 默认为2.0
	 */
	private boolean isVersion2 = true;
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public FieldMeta getRequestBodyMeta() {
		// On first use this runs the loader. If no loader is set, loadBodyMeta only logs an error
		// and leaves the flag false, so this returns whatever requestBodyMeta already holds
		// (possibly null), and every later call tries again.
		if(!isBodyMetaLoaded()){
			loadBodyMeta();
		}
		return requestBodyMeta;
	}

	public void setRequestBodyMeta(FieldMeta requestBodyMeta) {
		this.requestBodyMeta = requestBodyMeta;
	}

	/**
	 * Uses the same lazy path as getRequestBodyMeta. One successful load sets the shared flag, so
	 * after that neither getter calls the loader again.
	 */
	public FieldMeta getResponseBodyMeta() {
		if(!isBodyMetaLoaded()){
			loadBodyMeta();
		}
		return responseBodyMeta;
	}

	public void setResponseBodyMeta(FieldMeta responseBodyMeta) {
		this.responseBodyMeta = responseBodyMeta;
	}

	public String getIdentifier() {
		// Falls back to code when StringX.isEmpty reports the name as empty. For example, name ""
		// and code "S001" give "S001".
		return StringX.isEmpty(name) ? code : name;
	}

	public String getNamePackage() {
		if (name != null) {
			// A trailing dot yields no trailing segment, because split drops trailing empty
			// strings. For "a.b.pkg.Cls.m" the segments are [a,b,pkg,Cls,m], length 5, so index 2
			// gives "pkg". A name with fewer than three segments gets the placeholder.
			String[] segs = name.split("\\.");
			if (segs.length >= 3) {
				return segs[segs.length - 3];
			}
		}
		return "_没有包";
	}

	public String getNameClass() {
		if (name != null) {
			// Takes the second segment from the end. For "pkg.Cls.m" that is index 1, "Cls". A
			// one-segment name gets the placeholder.
			String[] segs = name.split("\\.");
			if (segs.length >= 2) {
				return segs[segs.length - 2];
			}
		}
		return "_没有类";
	}

	public String getNameMethod() {
		if (name != null) {
			// The length check matters for names made only of dots: "." splits to an empty array,
			// so the placeholder is returned instead of an out-of-bounds read.
			String[] segs = name.split("\\.");
			if (segs.length >= 1) {
				return segs[segs.length - 1];
			}
		}
		return "_没有方法";
	}

	@Override
	public String toString() {
		// Logs and lists therefore show the name, or the code when the name is empty.
		return getIdentifier();
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * 得到定义错误信息
	 */
	public String getDefineError() {
		return defineError.toString();
	}

	/**
	 * 添加定义错误信息，多条以 " | " 分隔
	 * 
	 * @param defineError
	 */
	public void appendDefineError(String defineError) {
		// The first message goes in bare and later ones get the separator, so appending "x" then
		// "y" gives "x | y" with no leading separator.
		if (this.defineError.length() == 0) {
			this.defineError.append(defineError);
		} else {
			this.defineError.append(" | " + defineError);
		}
	}

	/**
	 * defineError is transient, so a deserialized instance starts again with no define errors.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Restores all non-transient fields first. The buffer is then recreated because otherwise
		// it would be null, and appendDefineError and getDefineError would throw
		// NullPointerException.
		in.defaultReadObject();
		defineError = new StringBuilder();
	}

	/**
	 * Eleven fixed names read typed fields, and numbers and booleans are turned into strings by
	 * concatenation: threadSize 100000 gives "100000", rateLimit 100000 gives "100000.0". Any
	 * other name reads the attributes map and is null when absent. A fixed name is never looked up
	 * in the map.
	 */
	public String getAttribute(String attributeName) {
		if ("name".equals(attributeName)) {
			return name;
		} else if ("code".equals(attributeName)) {
			return code;
		} else if ("label".equals(attributeName)) {
			return label;
		} else if ("describe".equals(attributeName)) {
			return describe;
		} else if ("threadSize".equals(attributeName)) {
			return threadSize + "";
		} else if ("rateLimit".equals(attributeName)) {
			return rateLimit + "";
		} else if ("clientMaxWait".equals(attributeName)) {
			return clientMaxWait + "";
		} else if ("enabled".equals(attributeName)) {
			return enabled + "";
		} else if ("asynchronous".equals(attributeName)) {
			return asynchronous + "";
		} else if ("dono".equals(attributeName)) {
			return dono;
		} else if ("method".equals(attributeName)) {
			return method;
		} else {
			return attributes.get(attributeName);
		}
	}
	
	public String getAttribute(String attributeName,String defaultValue){
		String result = getAttribute(attributeName);
		// Null covers both a missing custom attribute and a fixed field that holds null, such as
		// an unset label.
		if(result==null){
			result = defaultValue;
		}
		return result;
	}

	public boolean containsAttribute(String attributeName) {
		// Also false for a fixed name whose field is currently null.
		return getAttribute(attributeName) != null;
	}

	public DataElement getAttributeEle(String attributeName) {
		return DataElement.valueOf(getAttribute(attributeName));
	}

	/**
	 * set or add attribute
	 * 
	 * @param attributeName
	 * @param value
	 * @param fireEvent
	 */
	public void setAttribute(String attributeName, String value, boolean fireEvent) {
		// The sentinel keeps oldValue non-null so equals can be called. An unchanged value returns
		// early without firing an event. For example, threadSize "100000" set to "100000" is
		// skipped, but "0100000" is not equal, so it is parsed to the same number and still fires.
		String oldValue = getAttribute(attributeName, "_I'm_nothing_");
		// 值未变化时不做更新
		if (oldValue.equals(value)) {
			return;
		}

		// The typed names parse before anything is assigned, so bad numeric input throws
		// NumberFormatException and leaves the field as it was. clientMaxWait uses
		// Integer.parseInt, so its value must fit an int even though the field is long. Booleans
		// become true only for "true" in any case; any other text, null included, becomes false.
		if ("name".equals(attributeName)) {
			name = value;
		} else if ("code".equals(attributeName)) {
			code = value;
		} else if ("label".equals(attributeName)) {
			label = value;
		} else if ("describe".equals(attributeName)) {
			describe = value;
		} else if ("threadSize".equals(attributeName)) {
			threadSize = Integer.parseInt(value);
		} else if ("rateLimit".equals(attributeName)) {
			rateLimit = Double.parseDouble(value);
		} else if ("clientMaxWait".equals(attributeName)) {
			clientMaxWait = Integer.parseInt(value);
		} else if ("enabled".equals(attributeName)) {
			enabled = Boolean.parseBoolean(value);
		} else if ("asynchronous".equals(attributeName)) {
			asynchronous = Boolean.parseBoolean(value);	
		} else if ("dono".equals(attributeName)) {
			dono = value;
		} else if ("method".equals(attributeName)) {
			method = value;
		} else {
			attributes.put(attributeName, value);
		}
		// The event fires only after the field has changed. It passes the attribute name so
		// listeners can tell which value moved.
		if (fireEvent) {
			ServiceManager.getManager().fireServiceChangeListeners(this, attributeName);
		}
	}

	/**
	 * set attribute but not fire change events
	 * 
	 * @param attributeName
	 * @param value
	 */
	public void setAttribute(String attributeName, String value) {
		this.setAttribute(attributeName, value, false);
	}

	public String getDono() {
		return dono;
	}

	public void setDono(String dono) {
		this.dono = dono;
	}

	public String getResponseVarName() {
		return responseVarName;
	}

	public void setResponseVarName(String responseVarName) {
		this.responseVarName = responseVarName;
	}

	/**
	 * Description: <br>
	 * 
	 * @return String: return the responseType.<br>
	 */
	public String getResponseType() {

		return responseType;
	}

	/**
	 * Description: <br>
	 * 
	 * @param responseType
	 *            : set the responseType.<br>
	 */
	public void setResponseType(String responseType) {

		this.responseType = responseType;
	}

	public String getSortPath() {
		// Defaults to name, so services sort by name until an explicit sort path is set.
		return sortPath == null ? name : sortPath;
	}
	public void setSortPath(String sortPath) {
		this.sortPath = sortPath;
	}
	
	private synchronized boolean isBodyMetaLoaded() {
		return bodyMetaLoaded;
	}

	/**
	 * @param bodyMetaLoaded the bodyMetaLoaded to set
	 */
	public void setBodyMetaLoaded(boolean bodyMetaLoaded) {
		// This is how a loader reports completion. Setting it true suppresses lazy loading, and
		// setting it false makes the next body getter load again.
		this.bodyMetaLoaded = bodyMetaLoaded;
	}

	public String getServiceMethod() {
		return getMethod();
	}

	/**
	 * The flag is set only after load returns normally. If the loader throws, the flag stays false
	 * and the next getter retries.
	 */
	private synchronized void loadBodyMeta() {
		if(bodyLoader!=null){
			bodyLoader.load(this);
			bodyMetaLoaded = true;
		}else{
			ARE.getLog(getClass()).error("调用loadBodyMeta时，bodyLoader为null");
		}
	}

	/**
	 * @return the bodyLoader
	 */
	public ServiceMetaBodyLoader getBodyLoader() {
		return bodyLoader;
	}

	/**
	 * @param bodyLoader the bodyLoader to set
	 */
	public void setBodyLoader(ServiceMetaBodyLoader bodyLoader) {
		this.bodyLoader = bodyLoader;
	}
	
	public String getRequestVarName() {
		return requestVarName;
	}

	public void setRequestVarName(String requestVarName) {
		this.requestVarName = requestVarName;
	}

	public String getLastSegOfName(){
		// When there is no dot, lastIndexOf returns -1 and substring(0) returns the whole name.
		// "a.b.m" gives "m". Unlike getNameMethod, this needs a non-null name.
		int index = name.lastIndexOf('.');
		return name.substring(index+1);
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the exAppHeadMeta
	 */
	public FieldMeta getAppExHeadMeta() {
		return appExHeadMeta;
	}

	/**
	 * @param exAppHeadMeta the exAppHeadMeta to set
	 */
	public void setAppExHeadMeta(FieldMeta exAppHeadMeta) {
		this.appExHeadMeta = exAppHeadMeta;
	}

	/**
	 * @return the exSysHeadMeta
	 */
	public FieldMeta getSysExHeadMeta() {
		return sysExHeadMeta;
	}

	/**
	 * @param exSysHeadMeta the exSysHeadMeta to set
	 */
	public void setSysExHeadMeta(FieldMeta exSysHeadMeta) {
		this.sysExHeadMeta = exSysHeadMeta;
	}

	public FieldMeta getAllAppHeadMeta(){
		// Builds a new root with the base head's name and type and a new list: base children
		// first, then extension children. The child FieldMeta objects are the same references, so
		// changing one changes the originals.
		FieldMeta result = new FieldMeta();
		result.setType(appHeadMeta.getType());
		result.setName(appHeadMeta.getName());
		result.setChildren(new ArrayList<FieldMeta>());
		result.getChildren().addAll(appHeadMeta.getChildren());
		result.getChildren().addAll(appExHeadMeta.getChildren());
		return result;
	}
	public FieldMeta getAllSysHeadMeta(){
		// Does the same merge for the system head, with base children ahead of the extension
		// head's children.
		FieldMeta result = new FieldMeta();
		result.setType(sysHeadMeta.getType());
		result.setName(sysHeadMeta.getName());
		result.setChildren(new ArrayList<FieldMeta>());
		result.getChildren().addAll(sysHeadMeta.getChildren());
		result.getChildren().addAll(sysExHeadMeta.getChildren());
		return result;
	}

	public int getThreadSize() {
		return threadSize;
	}

	public void setThreadSize(int threadSize) {
		this.threadSize = threadSize;
	}

	public String getZkpath(String serverid) {
		// Keyed by server id. Returns null when no path has been registered for that id.
		return zkpaths.get(serverid);	
	}

	public void setZkpath(String serverid,String zkpath) {
		zkpaths.put(serverid,zkpath);
	}

	public void removeZkpath(String zkServerId) {
		zkpaths.remove(zkServerId);
	}
	
	public long getClientMaxWait() {
		return clientMaxWait;
	}

	public void setClientMaxWait(long clientMaxWait) {
		this.clientMaxWait = clientMaxWait;
	}

	public double getRateLimit() {
		return rateLimit;
	}

	public void setRateLimit(double qps) {
		this.rateLimit = qps;
	}
	
	/**获取服务定义的配置文件路径*/
	public String getXmlPath(){	
		return xmlPath;
	}
	
	/**设置服务定义的配置文件路径*/
	public void setXmlPath(String xmlPath){	
		this.xmlPath = xmlPath;
	}
	
	public ServiceSource getServiceSource() {
		return serviceSource;
	}

	public void setServiceSource(ServiceSource serviceSource) {
		this.serviceSource = serviceSource;
	}
	
	public void save() throws Exception{
		// With no source, which is always the case right after deserialization because the field
		// is transient, this only logs a warning and returns normally.
		if(serviceSource == null){
			ARE.getLog(getClass()).warn("serviceSource为null不执行update");
		}else{
			serviceSource.save(this);
		}
	}

	public List<String> getAttributeNames(boolean includeBasic) {
		List<String> result = new ArrayList<String>();
		if(includeBasic){
			// The basic names follow the same eleven that getAttribute maps to fields. Custom keys
			// follow in insertion order because attributes is a LinkedHashMap, and they include
			// "version2" once setVersion2 has been called.
			result.addAll(Arrays.asList(new String[]{"code","name","label","describe","threadSize","rateLimit","clientMaxWait","enabled","asynchronous","dono","method"}));
		}
		result.addAll(attributes.keySet());
		return result;
	}

	public boolean isAsynchronous() {
		return asynchronous;
	}

	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}

	/**
	 * @param name
	 * @return
	 */
	public FieldMeta getAttachedMeta(String name) {
		return attachedMetas.get(name);
	}

	/**
	 * @param name
	 * @param fm
	 */
	public void putAttachedMeta(String name, FieldMeta fm) {
		attachedMetas.put(name, fm);
	}

	public boolean isFieldTypeStrict() {
		return fieldTypeStrict;
	}

	public void setFieldTypeStrict(boolean fieldTypeStrict) {
		this.fieldTypeStrict = fieldTypeStrict;
	}

	public boolean isVersion2() {

		// The per-service attribute wins when it is non-empty: "TRUE" gives true and "yes" gives
		// false. Without it, the current context's server model decides. If the context or the
		// model is missing, an error is logged and the global OSF config answers.
		String version2 = getAttribute("version2");
		if(!StringX.isEmpty(version2)){
			return "true".equalsIgnoreCase(version2);
		}
		OSFContext context = OSFContext.getContext();
		if(context == null){
			ARE.getLog(getClass()).error("No OSFContext when invoke isVersion2");
		}else {
			ServerModel serverModel = context.getServerModel();
			if (serverModel != null) {
				return serverModel.isVersion2();
			}else {
				ARE.getLog(getClass()).error("No serverModel when invoke isVersion2");
			}
		}

		return OSFManager.getOSFConfig().isVersion2();
	}


	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setVersion2(boolean version2) {
		// Stored as the text "true" or "false" in the attributes map with no change event, so
		// isVersion2 picks it up ahead of the server and global settings.
		setAttribute("version2",version2+"");
	}
}
