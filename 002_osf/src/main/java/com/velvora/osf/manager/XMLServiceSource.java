/*
 * Builds service metadata for the service manager from one or more XML files, and can write edited
 * metadata back to a file. getServiceMetas splits the configured list and resolves each entry to
 * URLs. loadFromConfigurationSources then loads each source, reading at most one globalExHeads
 * block and then every package, service and method node through handleLocal, handleServiceNode and
 * createServiceMeta. buildFieldMeta recursively turns request, response, header and message
 * elements into FieldMeta trees, pulling field lists from business object classes for fieldSetRef
 * and jboRef tags. Package labels go into a static map shared by all instances. save reopens the
 * file a ServiceMeta came from, finds its method node by package, service and method name, and
 * rewrites the changed attributes and fields.
 */
package com.velvora.osf.manager;

import com.velvora.are.A3Exception;
import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.jbo.AttributeUIHints;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.are.util.conf.Attributes;
import com.velvora.are.util.conf.Configuration;
import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.are.util.conf.Node;
import com.velvora.are.util.conf.XMLFileLoader;
import com.velvora.are.util.conf.source.UrlSource;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.OSFException;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.ServiceSource;
import com.velvora.osf.message.BaseValidator;
import com.velvora.osf.tool.ResourceLoader;
import com.velvora.osf.tool.Tools;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLServiceSource implements ServiceSource {

	/**
	 * Shared by every instance and filled as files load. The first label stored for a key wins, so
	 * a later package with the same name or segment never replaces it.
	 */
	private static Map<String,String> pkgLabelMap = new HashMap<String,String>();
	
	/**
	 * Matches upper-cased type strings that start with OBJ or STRUCT. buildFieldMeta reaches it
	 * through the class name because a local variable of the same name shadows it there.
	 */
	private static Pattern PATTERN_OBJECT = Pattern.compile("(?:(?:OBJ)|(?:STRUCT)).*");

	/**
	 * Comma-separated list of config locations read by getServiceMetas. It must be set before that
	 * call or the call throws.
	 */
	private String configFile;
	
	/**
	 * Named regular expressions from the validator. A UI hint validator that is a key here is
	 * exported as a regexRef attribute instead of a literal regex.
	 */
	private Properties regProps ; //正则表达式缓存
	
	public XMLServiceSource(){
		regProps = BaseValidator.getValidateRegs();
	}
	
	public final String getConfigFile() {
		return configFile;
	}
	public final void setConfigFile(String configFile) {
		this.configFile = configFile;
	}
	
	/**
	 * Resolves each location through ResourceLoader. A location that matches nothing is only
	 * logged, so loading continues with the rest, and all URLs are loaded together so a
	 * globalExHeads block in one file reaches the others.
	 */
	private List<ServiceMeta> loadServiceMetas(String[] configs) throws Exception{
		//读取Url地址
		List<URL> allUrls = new ArrayList<URL>();
		for(int i = 0; i<configs.length; i++){
			List<URL> urls = ResourceLoader.findAsUrls(configs[i],this.getClass());
			if(urls==null || urls.size()<1){
				ARE.getLog(getClass()).warn("No satisfied files of ["+configs[i]+"]");
			}else{
				allUrls.addAll(urls);
			}
		}
				
		return loadFromUrls(allUrls);
	}
	
	/**
	 * Wraps each URL as a UrlSource so loadFromConfigurationSources can recover the URL for
	 * logging and for the file path that save later needs.
	 */
	protected List<ServiceMeta> loadFromUrls(List<URL> urls) throws Exception{ 
		List<ConfigurationSource> csList = new ArrayList<ConfigurationSource>();
		for(URL url:urls){
			csList.add(new UrlSource("classpath", url));
		}
		return loadFromConfigurationSources(csList);
	}
	
	/**
	 * Processes sources in order while collecting each file's exSysHead and exAppHead metas.
	 * Global header children are merged only after every source has been read, so files loaded
	 * before the globalExHeads file still receive them.
	 */
	protected List<ServiceMeta> loadFromConfigurationSources( List<ConfigurationSource> configSources) throws Exception{
		List<ServiceMeta> list = new ArrayList<ServiceMeta>();
		
		FieldMeta globalExSysHeadMeta =null;
		FieldMeta globalExAppHeadMeta = null;
		boolean globalExtended=false;
		
		List<FieldMeta> fileBasedSysExList = new ArrayList<FieldMeta>();
		List<FieldMeta> fileBasedAppExList = new ArrayList<FieldMeta>();
		
		
		for(ConfigurationSource cs:configSources){
			URL url = null;
			if(cs instanceof UrlSource){
				url = ((UrlSource)cs).getUrl();
			}else{
				ARE.getLog(getClass()).warn("XMLServiceSource.loadFromConfigurationSources中ConfigurationSource不是UrlSource");
			}

			// Any failure in one source, including a second globalExHeads block, is logged here
			// and only that source is skipped; the other sources still load.
			try{
				Configuration conf = cs.load();
				
				//读取globalExHeads
				Node globalEx = conf.getRootNode().getChild("globalExHeads");
				if(globalEx!=null){
					// Only one globalExHeads block is allowed across all sources. The throw
					// happens before handleLocal, so the file holding the second block contributes
					// no services.
					if(globalExtended){
						//多处配置了globalExHeads
						throw new OSFException(OSFException.S0012_GLOBAL_EXHEAD_ERROR);
					}
					
					Node globalExSysHead = globalEx.getChild("exSysHead");
					if(globalExSysHead!=null){
						globalExSysHeadMeta = buildFieldMeta(null,globalExSysHead);
					}
					
					Node globalExAppHead = globalEx.getChild("exAppHead");
					if(globalExAppHead!=null){
						globalExAppHeadMeta = buildFieldMeta(null,globalExAppHead);
					}
					globalExtended = true;
				}
				
				
				//正常的方式
				int sizeBefore = list.size();
				handleLocal(list,fileBasedSysExList,fileBasedAppExList,url,conf);
				int sizeAfter = list.size();
				if(sizeAfter>sizeBefore){
					ARE.getLog(getClass()).info("读取 "+(sizeAfter-sizeBefore)+" 个OSF1.2格式的服务，从"+url);
				}
			}catch(Exception e){
				ARE.getLog(getClass()).error("从"+url+"读服务xml配置报错",e);
			}
		}
		
		// 汇总globalExHeads 
		
		//exSysHead
		if(globalExSysHeadMeta!=null){
			// These metas are the same objects attached to each ServiceMeta of that file, so
			// appending here updates every method in it. A file that declares a child with the
			// same name as a global one keeps both, its own first.
			for(FieldMeta meta:fileBasedSysExList){
				//合并子节点
				meta.getChildren().addAll(globalExSysHeadMeta.getChildren());
			}
		}
		
		//exAppHead
		if(globalExAppHeadMeta!=null){
			for(FieldMeta meta:fileBasedAppExList){
				//合并子节点
				meta.getChildren().addAll(globalExAppHeadMeta.getChildren());
			}
		}
		
		return list;
	}
	
	/**
	 * Builds the header metas once per file and shares them with every method in it. xmlPath is
	 * kept only for file: URLs, so services read from other protocols carry a null path and save
	 * rejects them.
	 */
	private void handleLocal(List<ServiceMeta> list,List<FieldMeta>fileBasedSysExList,List<FieldMeta>fileBasedAppExList,URL url, Configuration conf) throws A3Exception, OSFException {
		String xmlPath = null;
		
		if(url!=null){
			if("file".equals(url.getProtocol())){
				xmlPath = url.getPath();
			}
		}
		
		//处理前置组件
		Node exSysHead = conf.getRootNode().getChild("exSysHead");
		FieldMeta exSysHeadMeta = new FieldMeta("exSysHead","","object","",new ArrayList());
		// A file without exSysHead still gets an empty object meta in the list, so global header
		// children can be merged into it later.
		if(exSysHead!=null){
			exSysHeadMeta = buildFieldMeta(null,exSysHead);
			fileBasedSysExList.add(exSysHeadMeta);
		}else{
			exSysHeadMeta = new FieldMeta();
			exSysHeadMeta.setType("object");
			exSysHeadMeta.setName("exSysHead");
			exSysHeadMeta.setChildren(new ArrayList());
			
			//globalExSysHeadMeta不作处理
			fileBasedSysExList.add(exSysHeadMeta);
		}
		
		//后置组件
		Node exAppHead = conf.getRootNode().getChild("exAppHead");
			
		FieldMeta exAppHeadMeta = new FieldMeta("exAppHead","","object","",new ArrayList());
		if(exAppHead!=null){
			exAppHeadMeta = buildFieldMeta(null,exAppHead);
			fileBasedAppExList.add(exAppHeadMeta);
		}else{
			exAppHeadMeta = new FieldMeta();
			exAppHeadMeta.setType("object");
			exAppHeadMeta.setName("exAppHead");
			exAppHeadMeta.setChildren(new ArrayList());
			//globalExAppHeadMeta 不在此处处理
			fileBasedAppExList.add(exAppHeadMeta);
		}

		
		List<Node> pkgList = conf.getRootNode().getChildren("package");
		// A package without a name is skipped together with its services, and a failing service
		// node is logged before the next one is tried.
		for(Node pkgNode: pkgList){
			DataElement depkg = pkgNode.getAttributes().getAttribute("name");
			
			if(StringX.isEmpty(depkg)){
				ARE.getLog(getClass()).error(url+"的package标签没有配置name，被忽略");
				continue;
			}
			
			String packageName = depkg.getString();
			
			DataElement deLabel = pkgNode.getAttributes().getAttribute("label");
			String packageLable = null;
			if(!StringX.isEmpty(deLabel)){
				packageLable = deLabel.getString();
				handleGlobalPackageLableMap(packageName,packageLable);
			}
			
			
			
			List<Node> svcList = pkgNode.getChildren("service");
			for(Node serviceNode : svcList){
				try{
					handleServiceNode(list,url,xmlPath, exSysHeadMeta,exAppHeadMeta, packageName,packageLable, serviceNode);
				}catch(Exception e){
					ARE.getLog(getClass()).error("处理"+packageName+"的service节点报错",e);
					continue;
				}
			}
			
			
		}
	}
	
	/**
	 * Stores the label for the full package name and, when name and label split on dots into the
	 * same number of segments (more than one), for each segment too. Package com.loan with label
	 * Core.Loan stores com.loan→Core.Loan, com→Core and loan→Loan, skipping any key already
	 * present.
	 */
	private void handleGlobalPackageLableMap(String packageName,String packageLable){
		if(!pkgLabelMap.containsKey(packageName)){
			pkgLabelMap.put(packageName, packageLable);
		}
		
		String[] nameSegs = packageName.split("\\.");
		String[] labelSegs = packageLable.split("\\.");
		if(nameSegs.length==labelSegs.length && nameSegs.length>1){
			for(int i=0;i<nameSegs.length;i++){
				String name = nameSegs[i];
				String label = labelSegs[i];
				if(!pkgLabelMap.containsKey(name)){
					pkgLabelMap.put(name, label);
				}
			}
			
		}
	}
	
	/**
	 * Returns the live static map itself, so callers also see labels added by later loads.
	 */
	public static Map<String, String> getGlobalPkgLabelMap(){
		return pkgLabelMap;
	}

	/**
	 * Turns each method node of a service into its own ServiceMeta. A service without a name
	 * aborts the whole service, while a failing method is logged and skipped.
	 */
	private void handleServiceNode(List<ServiceMeta> list, URL url, String xmlPath,FieldMeta exSysHeadMeta,FieldMeta exAppHeadMeta,String packageName,String packageLabel, Node serviceNode) throws OSFException {
		
		DataElement declz = serviceNode.getAttributes().getAttribute("className","");
		DataElement deSrvName = serviceNode.getAttributes().getAttribute("name");
		DataElement deSrvLabel = serviceNode.getAttributes().getAttribute("label");
		if(StringX.isEmpty(deSrvName)){
			throw new OSFException(OSFException.S0010_SERVICE_SOURCE,url+"->"+packageName+"->service no name attribute");
		}
		if(StringX.isEmpty(declz)){
			ARE.getLog(getClass()).debug(url+"->"+packageName+"的Service没有配置className");
		}
		
		// Because className is read with a default, it is an empty string rather than null when
		// absent, and createServiceMeta then leaves serviceMethod unprefixed.
		String className = declz.getString();
		String serviceName = deSrvName.getString();
		// Method names build on this: package com.loan, service Account and method get give
		// com.loan.Account.get.
		String fullServiceName = packageName+"."+serviceName;
		List<Node> methodList = serviceNode.getChildren("method");
		
		for(Node methodNode : methodList){
			try{
				String sortPath = null;
				// A sort path is built only when the package or the service has a label. The
				// package label is preferred over the package name, and the service label over the
				// service name. With package label Core.Loan and no service label, service Account
				// yields Core.Loan.Account, and createServiceMeta appends the method name.
				if(!StringX.isEmpty(packageLabel) || !StringX.isEmpty(deSrvLabel)){
					sortPath = StringX.isEmpty(packageLabel)?packageName:packageLabel;
					sortPath += ".";
					sortPath += (deSrvLabel==null)?serviceName:deSrvLabel.getString();
				}
				ServiceMeta meta = createServiceMeta(methodNode, fullServiceName,sortPath, className);
				meta.setXmlPath(xmlPath);
				
				//处理父类的一些属性
				for(DataElement de: serviceNode.getAttributes().getAttributes()){
					// Method attributes take precedence: a service attribute is copied only when
					// the method lacks it, and className is never copied.
					if(!meta.containsAttribute(de.getName()))
					if(!"className".equals(de.getName())){
						meta.setAttribute(de.getName(), de.getString());
					}
				}
				
				//处理前置和后置 
				meta.setSysExHeadMeta(exSysHeadMeta);
				meta.setAppExHeadMeta(exAppHeadMeta);
				
				list.add(meta);
			}catch(Exception e){
				ARE.getLog(getClass()).error("XML服务节点加载失败("+methodNode.getAttributes().getString("name")+","+fullServiceName+","+className+")", e);
				continue;
			}
		}//for methods
	}




	/**
	 * The node passed here is a method element. Name and code are derived first, then every
	 * attribute except code, name, label and serviceMethod is kept verbatim. Later failures are
	 * wrapped in an OSFException that carries the meta's identifier.
	 */
	private ServiceMeta createServiceMeta(Node svcNode, String fullServiceName,String parentSortPath,String className)
			throws A3Exception {
		ServiceMeta serviceMeta = new ServiceMeta();
		serviceMeta.setServiceSource(this);

		Attributes attrs = svcNode.getAttributes();
		DataElement name = attrs.getAttribute("name");
		if (StringX.isSpace(name))
			throw new OSFException(OSFException.S0010_SERVICE_SOURCE, fullServiceName
					+ "(method tag)-> name attribute is null or empty!");

		serviceMeta.setName(fullServiceName + "." + name.getString());
		
		if(!StringX.isEmpty(parentSortPath)){
			serviceMeta.setSortPath(parentSortPath+"."+name.getString());
		}

		// Without a code attribute the code equals the full name, for example
		// com.loan.Account.get.
		DataElement code = attrs.getAttribute("code");
		if (StringX.isSpace(code))
			serviceMeta.setCode(serviceMeta.getName());
		else
			serviceMeta.setCode(code.getString());

		for (DataElement attr : attrs.getAttributes()) {
			if (!Arrays.asList("code", "name", "label", "serviceMethod").contains(attr.getName())) {
				serviceMeta.setAttribute(attr.getName(), attr.getString());
			}
		}

		if (StringX.isEmpty(serviceMeta.getCode())) {
			serviceMeta.setCode(serviceMeta.getName());
		}

		try {
			DataElement method = attrs.getAttribute("serviceMethod");
			// serviceMethod values starting with jbo. are kept as written. Otherwise the service's
			// className is prefixed when present, so className x.AccountImpl and serviceMethod get
			// give x.AccountImpl.get. A non-empty jboNamedQuery overrides whatever is set here.
			if (method != null) {
				
				String methodName = method.getString();
				boolean isjbo =methodName .startsWith("jbo.");
				if(isjbo){
					serviceMeta.setMethod(method.getString());
				}else if(!StringX.isEmpty(className)){
					serviceMeta.setMethod(className + "." + methodName );
				}else{
					serviceMeta.setMethod(method.getString());
				}
			}

			DataElement jboNamedQuery = attrs.getAttribute("jboNamedQuery");
			if (!StringX.isEmpty(jboNamedQuery)) {
				serviceMeta.setMethod(jboNamedQuery.getString());
			}

			DataElement label = attrs.getAttribute("label");
			if (!StringX.isEmpty(label)) {
				serviceMeta.setLabel(label.getString());
			}

			if (svcNode.getChild("describe") != null) {
				serviceMeta.setDescribe(svcNode.getChild("describe").getValue());
			}
			
			// A threadSize or rateLimit of zero or less and a negative clientMaxWait are ignored
			// and leave the meta's defaults; a clientMaxWait of 0 is accepted.
			DataElement threadSize = attrs.getAttribute("threadSize");
			if(!StringX.isSpace(threadSize)){
				int size = threadSize.getInt();
				if(size>0){
					serviceMeta.setThreadSize(size);
				}
			}
			
			DataElement rateLimit = attrs.getAttribute("rateLimit");
			if(!StringX.isSpace(rateLimit)){
				double rate = rateLimit.getDouble();
				if(rate>0){
					serviceMeta.setRateLimit(rate);
				}
			}
			
			DataElement clientMaxWait = attrs.getAttribute("clientMaxWait");
			if(!StringX.isSpace(clientMaxWait)){
				long wait = clientMaxWait.getLong();
				if(wait>=0){
					serviceMeta.setClientMaxWait(wait);
				}
			}

			// A method without a request or response still gets an empty FieldMeta, so the body
			// metas are never null.
			Node reqNode = svcNode.getChild("request");
			FieldMeta fmRequest = new FieldMeta();
			if (reqNode != null) {
				fmRequest = buildFieldMeta(null, reqNode);
			}

			Node resNode = svcNode.getChild("response");
			FieldMeta fmResponse = new FieldMeta();
			if (resNode != null) {
				fmResponse = buildFieldMeta(null, resNode);
			}
			
			//绑定弹性字段和组件
			Node amsNode = svcNode.getChild("attachedMessages");
			if(amsNode!=null){
				List<Node> amList = amsNode.getChildren("message");
				// Each attached message is stored under its name and forced to OBJECT whatever its
				// type attribute says.
				for(Node msgNode:amList){
					FieldMeta attachedMeta = buildFieldMeta(null, msgNode);
					attachedMeta.setType("OBJECT"); //组件类型固定为object
					serviceMeta.putAttachedMeta(attachedMeta.getName(),attachedMeta);
				}
			}
			
			// Body types are forced to OBJECT after building, replacing the lower-case object that
			// buildFieldMeta assigns.
			fmRequest.setType("OBJECT"); //固定是Object
			fmResponse.setType("OBJECT");
			
			
			serviceMeta.setRequestBodyMeta(fmRequest);
			serviceMeta.setResponseBodyMeta(fmResponse);
			serviceMeta.setBodyMetaLoaded(true);
			
			return serviceMeta;
		} catch (Exception e) {
			throw new OSFException(OSFException.S0010_SERVICE_SOURCE, e, new Object[] { serviceMeta.getIdentifier() });
		}
	}
	

	/**
	 * Recursively converts one XML element into a FieldMeta. Container tags and field are
	 * converted directly. fieldSetRef and jboRef instead append fields from a business object
	 * class to parent and return null, which the caller's loop skips. Any other tag throws.
	 */
	private FieldMeta buildFieldMeta(FieldMeta parent, Node fieldNode) throws A3Exception {
		String fn = fieldNode.getName();
		boolean isObject = false;

		FieldMeta result = new FieldMeta();

		if (Arrays.asList("request", "response", "exSysHead", "exAppHead", "message").contains(fn)) {
			isObject = true;
		}
		if (Arrays.asList("request", "response", "exSysHead", "exAppHead", "field", "message").contains(fn)) {
			String fieldname = fieldNode.getAttributes().getAttribute("name", "").getString();
			String fieldlabel = fieldNode.getAttributes().getAttribute("label", "").getString();

			String fieldLength = fieldNode.getAttributes().getAttribute("length","").getString();
			result.setLength(fieldLength);
			
			String originalType = fieldNode.getAttributes().getAttribute("type","").getString();
			result.setOriginalType(originalType);

			// The type is upper-cased for matching, while originalType keeps the text as written.
			// Only field tags must carry a name and a type.
			String strType = fieldNode.getAttributes().getAttribute("type", "").getString().toUpperCase();
			if(fn.equalsIgnoreCase("field")){
				if(StringX.isEmpty(fieldname)){
					throw new OSFException(OSFException.S0010_SERVICE_SOURCE,"field name is null or empty");
				}
				if(StringX.isEmpty(strType)){
					throw new OSFException(OSFException.S0010_SERVICE_SOURCE,"field type is null or empty");
				}
			}

			result.setLabel(fieldlabel);
			
			// Every attribute other than name, label, type and length is kept as a free-form
			// attribute, for example required or regex.
			for (DataElement attr : fieldNode.getAttributes().getAttributes()) {
				if (!Arrays.asList("name","label","type","length").contains(attr.getName())) {
					result.setAttribute(attr.getName(), attr.getString());
				}
			}
			

			Pattern PATTERN_STRING = Pattern.compile("(?:(?:STRING)|(?:CHAR)|(?:VCHAR)|(?:VARCHAR)|(?:NCHAR)).*");
			Pattern PATTERN_NUMBER = Pattern.compile("(?:(?:NUMBER)|(?:DOUBLE)|(?:FLOAT)|(?:INT)|(?:LONG)|(?:SHORT)).*");
			Pattern PATTERN_BOOL = Pattern.compile("BOOL.*");
			Pattern PATTERN_OBJECT = Pattern.compile("(?:(?:OBJ)|(?:STRUCT)).*");
			Pattern PATTERN_ARRAY = Pattern.compile(".+?\\[\\s*\\]");

			// Container tags ignore their type attribute for typeName and get fixed names, except
			// message, which keeps its own name.
			if (fn.equalsIgnoreCase("request")) {
				strType = "OBJECT";
				fieldname = "reqBody";
			}

			if (fn.equalsIgnoreCase("response")) {
				strType = "OBJECT";
				fieldname = "resBody";
			}
			
			if (fn.equalsIgnoreCase("message")) {
				strType = "OBJECT";
			}

			if (fn.equalsIgnoreCase("exSysHead")) {				
				strType = "OBJECT";
				fieldname = "exSysHead";
			}

			if (fn.equalsIgnoreCase("exAppHead")) {				
				strType = "OBJECT";
				fieldname = "exAppHead";
			}

			String typeName = "string";
			
			
			// The patterns match prefixes of the upper-cased type, so VARCHAR(20) gives string,
			// INTEGER gives number and STRUCT gives object. DATE maps to string, and anything
			// unmatched is logged and stays string.
			if("JSON".equalsIgnoreCase(strType)){
				typeName = "json";
			}else if (PATTERN_STRING.matcher(strType).matches()) {
				typeName = "string";
			} else if (PATTERN_NUMBER.matcher(strType).matches()) {
				typeName = "number";
			} else if (PATTERN_BOOL.matcher(strType).matches()) {
				typeName = "boolean";
			} else if (PATTERN_OBJECT.matcher(strType).matches()) {
				typeName = "object";
			}else if(strType.trim().equalsIgnoreCase("date")){
				typeName = "string";
			} else {
				ARE.getLog(getClass()).warn("ServiceMetaLoader.buildFieldMeta遇到未知类型(" + fn + ":" + strType+")");
			}

			// Array-ness is read separately from the base type, so VARCHAR(20)[] gives string[]
			// and OBJECT[] gives object[].
			boolean array = PATTERN_ARRAY.matcher(strType).matches();
			if (array) {
				typeName = typeName + "[]";
			}

			result.setName(fieldname);
			result.setType(typeName);

			Attributes fldAttrs = fieldNode.getAttributes();
			// When a type attribute is present, it alone decides whether children are read, by
			// testing the type after StringX.trimAll and upper-casing against the static
			// PATTERN_OBJECT. A request with type string therefore gets no children, while a field
			// of type object[] does.
			DataElement aType = fldAttrs.getAttribute("type");
			if (!StringX.isSpace(aType)) {
				String strType1 = StringX.trimAll(aType.getString()).toUpperCase();
				isObject = XMLServiceSource.PATTERN_OBJECT.matcher(strType1).matches();
			}

			if (isObject) {
				// The children list is created before recursing because fieldSetRef and jboRef
				// children append to it through the parent argument.
				result.setChildren(new ArrayList<FieldMeta>());
				for (Node cnode : fieldNode.getChildren()) {
					FieldMeta fmChild = buildFieldMeta(result, cnode);
					if(fmChild!=null)
						result.getChildren().add(fmChild);
				}
			}

			return result;
			
		}else if(fn.equalsIgnoreCase("fieldSetRef")||fn.equalsIgnoreCase("jboRef")){
			// Requires a non-null parent with a children list, which holds when this is reached
			// from an object node's child loop.
			List<FieldMeta> list = buildMetasFromJBO(fieldNode);
			parent.getChildren().addAll(list);
			return null;
		}else{
			throw new OSFException(OSFException.S0010_SERVICE_SOURCE,"unknown tag:"+fn);
		}
	}
	
	/**
	 * Derives one FieldMeta per attribute of the named business object class, keeping an attribute
	 * only if it passes each given filter in turn: the attributes regex (full, case-insensitive
	 * match), then the includes list, then the excludes list. The lists are comma-separated and
	 * case-insensitive, and includes of * keeps everything, so includes Id, Name keeps only id and
	 * name.
	 */
	private List<FieldMeta> buildMetasFromJBO(Node fieldSetRefNode) throws AREException{
		List<FieldMeta> result = new ArrayList<FieldMeta>();
		
		Attributes attrs = fieldSetRefNode.getAttributes();
		DataElement aClass =  attrs.getAttribute("class");
		if(StringX.isSpace(aClass)){
			throw new AREException("jboRef class missed!");
		}
		
		DataElement aAttributes = attrs.getAttribute("attributes");
		DataElement includes = attrs.getAttribute("includes");
		DataElement excludes = attrs.getAttribute("excludes");
		Pattern attrPattern = null;
		if(aAttributes!=null){
			attrPattern = Pattern.compile(StringX.trimAll(aAttributes.getString()),Pattern.CASE_INSENSITIVE);
		}
		
		BizObjectClass m  = JBOFactory.getBizObjectClass(StringX.trimAll(aClass.getString()));
		
		for(DataElement a : m.getAttributes()){
			boolean matched = true;
			if(attrPattern!=null){
				 matched= attrPattern.matcher(a.getName()).matches();
			}
			
			if(matched){
				if(!StringX.isEmpty(includes) && !"*".equals(includes.getString())){
					matched = Arrays.asList(includes.getString().toLowerCase().split("\\s*\\,\\s*")).contains(a.getName().toLowerCase());
				}
			}
			
			if(matched){
				if(!StringX.isEmpty(excludes)){
					matched = !Arrays.asList(excludes.getString().toLowerCase().split("\\s*\\,\\s*")).contains(a.getName().toLowerCase());
				}
			}
			
			if(matched){
				FieldMeta fm = new FieldMeta();
				fm.setName(a.getName());
				fm.setLabel(a.getLabel());
				fm.setLength(a.getLength()+"");
				
				String typename = getTypeName(a.getType());
				fm.setType(typename);
				
				//UI Hint...
				AttributeUIHints uihints = m.getAttributeUIHint(a.getName());
				if(uihints!=null){
					fm.setAttribute("required",uihints.isRequired()+"");
					
					String codeTable = uihints.getCodeTable();
					String newCodeTable = "";
					String validator = uihints.getValidator();
					
					// Only hints with value character 1 export a code table. The key before the
					// first comma in each braced item is collected, so {01,Yes}{02,No} becomes
					// 01,02.
					if(uihints.getValueCharacter() == 1 && !StringX.isEmpty(codeTable)){
						String reg = "\\{(.*?)\\,.*?\\}";
						 Matcher matcher = Pattern.compile(reg).matcher(codeTable);
						 while (matcher.find()) {
							 String key = matcher.group(1);
							 newCodeTable+=key+",";
						 }
					}
					
					//去掉末尾的逗号
					if(!newCodeTable.isEmpty()){
						newCodeTable = newCodeTable.substring(0,newCodeTable.length()-1);
						fm.setAttribute("codeTable",newCodeTable); 
					}
					
					Object[] bounds = uihints.getBoundValues();
					// Bounds are exported only for NUMBER-typed attributes with exactly two bound
					// values, and a null end leaves that side unset.
					if("NUMBER".equalsIgnoreCase(typename) && (bounds!=null&&bounds.length==2)){
						if(bounds[0]!=null){
							String min = bounds[0]+"";
							fm.setAttribute("min", min);
						}
					
						if(bounds[1]!=null){
							String max = bounds[1]+"";
							fm.setAttribute("max",max);
						}
					}
					
					//处理邮箱等验证
					if(!StringX.isEmpty(validator)){
						String regRef = regProps.getProperty(validator);
						if(regRef!=null){
							fm.setAttribute("regexRef", validator);
						}else{
							//判断是否是正则表达式
							try{
								java.util.regex.Pattern.compile(validator);
								//验证通过->是正则表达式
								fm.setAttribute("regex", validator);
							}catch(Exception e){
								ARE.getLog(getClass()).debug(validator+" 即不是正则表达式也不是正则映射");
							}
						}
					}
					
					
				}
				
				result.add(fm);
			}
		}
		
		return result;
	}

	/**
	 * Maps the business object attribute type code to the upper-case type names used above: 0 and
	 * 16 give STRING, 8 gives BOOLEAN, and 1, 2 and 4 give NUMBER.
	 */
	private String getTypeName( int type){
		if(type==0)
			return "STRING";
		if(type==8)
			return "BOOLEAN";
		if(type==1)
			return "NUMBER";
		if(type==2)
			return "NUMBER";
		if(type==4)
			return "NUMBER";
		
		if(type==16)
			return "STRING";
		
		return "未知待完善";
	}
	
	private static JsonObject getPackage(JsonObject root,String name){
		JsonObject node = root;
		String[] segs = name.split("\\.");
		for(int i=0;i<segs.length-1;i++){
			String pkgseg = segs[i];
			JsonElement je = node.getElement(pkgseg);
			if(je==null){
				je = new JsonElement(pkgseg,(byte)4);
				je.setValue(Json.createObject());
				node.putElement(je);
			}
			
			node = (JsonObject)je.getValue();
		}
		return node;
	}
	
	@Override
	public ServiceMeta[] getServiceMetas(ServiceManager manager)throws Exception{
		if(configFile==null){
			throw new Exception("没有配置configFile");
		}
		
		String s = configFile;
		// Strips leading and trailing whitespace and the spaces around ASCII commas, then splits
		// on ASCII or full-width commas, so " a.xml , b.xml " becomes a.xml and b.xml.
		s = s.replaceAll("^\\s+","").replaceAll("\\s+$","").replaceAll("\\s*,\\s*", ",");
		
		String[] configs = s.split("[,，]");
		List<ServiceMeta> metas = loadServiceMetas(configs);
		return metas.toArray(new ServiceMeta[0]);
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void save(ServiceMeta meta) throws Exception {
		if(meta.getXmlPath()==null){
			throw new Exception("ServiceMeta.xmlPath为空，不能保存");
		}
		File file = new File(meta.getXmlPath());
		if(!file.exists()){
			throw new Exception("File doesn't exit:"+file);
		}
		
		Configuration conf = new XMLFileLoader().loadConfiguration(file);
		
		List<Node> pkgList = conf.getRootNode().getChildren("package");
		for(Node pkgNode: pkgList){
			DataElement depkg = pkgNode.getAttributes().getAttribute("name");
			if(!meta.getNamePackage().equals(depkg.getString())){
				continue;
			}
			
			List<Node> svcList = pkgNode.getChildren("service");
			for(Node serviceNode : svcList){
				DataElement deSrvName = serviceNode.getAttributes().getAttribute("name");
				if(!meta.getNameClass().equals(deSrvName.getString())){
					continue;
				}
				
				List<Node> methodList = serviceNode.getChildren("method");
				for(Node methodNode : methodList){
					DataElement methodEle = methodNode.getAttributes().getAttribute("name");
					
					if(!meta.getNameMethod().equals(methodEle.getString())){
						continue;
					}
					
					// name, code and classMethod are never written back, and empty values are
					// skipped rather than clearing an attribute.
					for(String attributeName: meta.getAttributeNames(true)){
						if(Arrays.asList(new String[]{"name","code","classMethod"}).contains(attributeName)){
							continue;
						}
						
						
						String attrValue = meta.getAttribute(attributeName);
						if(StringX.isEmpty(attrValue)){
							continue;
						}
						
						// describe is written only into an existing describe child and never
						// becomes an attribute.
						if(attributeName.equals("describe")){
							Node describeNode = methodNode.getChild("describe");
							if(describeNode!=null){
								describeNode.setValue(attrValue);
							}
							continue;
						}
						
						// A clientMaxWait of 0 is not written.
						if(attributeName.equals("clientMaxWait")){
							if("0".equals(attrValue)){
								continue;
							}
						}
						
						// An attribute is written to the method only when it differs from the
						// service's value, so inherited values stay on the service. The ***
						// default makes a missing service attribute count as different.
						String parentValue = serviceNode.getAttributes().getAttribute(attributeName,"***").getString();
						if(!attrValue.equals(parentValue)){
							Tools.setAttribute(methodNode, attributeName, attrValue);
						}
					}
					
					//处理定义的request和response
					FieldMeta rootRequest = meta.getRequestBodyMeta();
					// updateField writes the body meta's attributes onto this node, but they are
					// then replaced with an empty set, so only nested field nodes keep updated
					// attributes.
					Node req = methodNode.getChild("request");
					if(req!=null){
						updateField(req, rootRequest);
						req.setAttributes(new Attributes());
					}
					
					FieldMeta rootResponse = meta.getResponseBodyMeta();
					Node response = methodNode.getChild("response");
					if(response!=null){
						updateField(response,rootResponse);
						response.setAttributes(new Attributes());
					}
					
					//处理asynResponse
					Node asynResponse = methodNode.getChild("asynResponse");
					// asynResponse is updated from the response body meta.
					if(asynResponse!=null){
						updateField(asynResponse,rootResponse);
						asynResponse.setAttributes(new Attributes());
					}
				}
			}
		}
		new XMLFileLoader().saveConfiguration(conf, file);
	}
	
	/**
	 * Copies meta's attributes onto node, then recurses into each child meta whose name matches
	 * the name attribute of a direct field child. Child metas with no matching node are skipped,
	 * so no new field elements are created in the file.
	 */
	private void updateField(Node node,FieldMeta meta) {
		//更新属性
		for(String attrName:meta.getAttributeNames(true)){
			Tools.setAttribute(node, attrName, meta.getAttribute(attrName));
		}
		
		//更新子节点
		if(meta.hasChildren()){
			 for( FieldMeta cmeta : meta.getChildren() ){
				 List<Node> cnodeList = node.getChildren("field");
				 Node cnode = null;
				 for(Node tmpNode:cnodeList){
					 if(cmeta.getName().equals(tmpNode.getAttributes().getAttribute("name","__").getString())){
						 cnode = tmpNode;
						 break;
					 }
				 }
				 
				 if(cnode!=null){
					 //更新该子节点
					 updateField(cnode, cmeta);
				 }
			 }
		}
	}

	
}
