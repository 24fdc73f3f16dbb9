/*
 * Loads OSF 1.1-format service definitions from XML and turns them into ServiceMeta objects.
 * getServiceMetas splits configFile into patterns and resolves each to URLs with ResourceLoader.
 * Each URL is wrapped as a configuration source and parsed. For each file, handleLocal builds that
 * file's exSysHead/exAppHead metas and one ServiceMeta per service node. createServiceMeta fills
 * the service's properties and builds its request/response field trees through the recursive
 * buildFieldMeta, where fieldSetRef/jboRef nodes expand into fields taken from a business object
 * class. After all files are read, the children of the single allowed globalExHeads section are
 * appended to every file's head metas.
 */
package com.velvora.osf.manager;

import com.velvora.are.A3Exception;
import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.io.FileFilterByName;
import com.velvora.are.jbo.AttributeUIHints;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.are.util.conf.Attributes;
import com.velvora.are.util.conf.Configuration;
import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.are.util.conf.Node;
import com.velvora.are.util.conf.source.UrlSource;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.OSFException;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.ServiceSource;
import com.velvora.osf.tool.ResourceLoader;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OSF配置加载类1.1
 */
public class XMLServiceSource1_1 implements ServiceSource {
	private static Pattern PATTERN_OBJECT = Pattern.compile("(?:(?:OBJ)|(?:STRUCT)).*");

	/**
	 * A null value makes getServiceMetas throw, and both ASCII and full-width commas act as
	 * separators.
	 */
	private String configFile; // 加载服务文件,多个之间用英文逗号分隔,该变量来源于配置文件

	/**
	 * 取得配置文件
	 * 
	 * @return
	 */
	public final String getConfigFile() {
		return configFile;
	}

	/**
	 * 设置配置文件
	 * 
	 * @param configFile
	 */
	public final void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	/**
	 * 载入OSF配置文件
	 * @param configs：配置文件
	 * @return
	 * @throws Exception
	 */
	private List<ServiceMeta> loadServiceMetas(String[] configs) throws Exception {
		// 查找到所有的配置文件
		List<URL> allUrls = new ArrayList<URL>();
		// Each pattern is resolved on its own. A pattern that matches nothing only logs a warning,
		// so an all-empty result gives an empty service list rather than an error.
		for (int i = 0; i < configs.length; i++) {
			List<URL> urls = ResourceLoader.findAsUrls(configs[i], this.getClass());
			if (urls == null || urls.size() < 1) {
				ARE.getLog(getClass()).warn("No satisfied files of [" + configs[i] + "]");
			}
			else {
				allUrls.addAll(urls);
			}
		}
		// 转化为Url
		return loadFromUrls(allUrls);
	}

	/**
	 * 从URL加载
	 * 
	 * @param urls
	 * @return
	 * @throws Exception
	 */
	private List<ServiceMeta> loadFromUrls(List<URL> urls) throws Exception {
		List<ConfigurationSource> csList = new ArrayList<ConfigurationSource>();
		for (URL url : urls) {
			// Every resolved URL is labelled "classpath" whatever its protocol.
			csList.add(new UrlSource("classpath", url));
		}
		return loadFromConfigurationSources(csList);
	}

	/**
	 * 加载服务元数据实现方法
	 * @param configSources
	 * @return
	 * @throws Exception
	 */
	protected List<ServiceMeta> loadFromConfigurationSources(List<ConfigurationSource> configSources) throws Exception{
		// The global head metas and the two per-file head lists live across the whole loop and are
		// merged only after it ends. This is why a globalExHeads section in a later file still
		// reaches the heads of earlier files.
		List<ServiceMeta> list = new ArrayList<ServiceMeta>();
		FieldMeta globalExSysHeadMeta = null;
		FieldMeta globalExAppHeadMeta = null;
        boolean globalExtended = false;
        
        List<FieldMeta> fileBasedSysExList = new ArrayList<FieldMeta>(); // 本地文件基础
        List<FieldMeta> fileBasedAppExList = new ArrayList<FieldMeta>();
        
        //解析osf_**.xml(可能有多个)中的<services>节点
		for(ConfigurationSource cs:configSources){
			URL url = null;
            // Non-URL sources are still parsed; url is used only in log messages and stays null
            // for them.
            if (cs instanceof UrlSource) {
                url = ((UrlSource)cs).getUrl();
            }
            else {
                ARE.getLog(this.getClass()).warn(
                        "XMLServiceSource.loadFromConfigurationSources中ConfigurationSource不是UrlSource");
            }
            
            Configuration conf = null;
            try { // 转化文件到XML
                conf = cs.load();
                // The list size before and after gives this file's count, e.g. 3 before and 7
                // after logs 4 services.
                int sizeBefore = list.size();
                // 根据conf文件，读取 ServiceMeta 元数据
                this.handleLocal(list, fileBasedSysExList, fileBasedAppExList, conf);
                int sizeAfter = list.size();
                if (sizeAfter > sizeBefore) {
                    ARE.getLog(this.getClass()).info("读取 " + (sizeAfter - sizeBefore) + " 个OSF1.1格式的服务，从" + url);
                }
            }
            catch (Exception e) {
                ARE.getLog(this.getClass()).error("解析" + url + "报错", e);
                // A file that fails to load is skipped, and its globalExHeads section is never
                // read. Heads or services that handleLocal added before the failure stay in the
                // lists.
                continue; // 单个文件解析报错，不影响其他文件;
            }
            
            Node globalEx = conf.getRootNode().getChild("globalExHeads");
            if (globalEx != null) {
                // A second globalExHeads section anywhere aborts the whole load, because this
                // check sits outside the per-file try block.
                if (globalExtended) {
                    throw new OSFException(OSFException.S0012_GLOBAL_EXHEAD_ERROR);
                }
                Node globalExSysHead = globalEx.getChild("exSysHead");
                if (globalExSysHead != null) {
                    // A null parent is fine here because the node's tag is exSysHead, which
                    // buildFieldMeta handles without touching the parent.
                    globalExSysHeadMeta = this.buildFieldMeta(null, globalExSysHead);
                }
                Node globalExAppHead = globalEx.getChild("exAppHead");
                if (globalExAppHead != null) {
                    globalExAppHeadMeta = this.buildFieldMeta(null, globalExAppHead);
                }
                
                globalExtended = true; // 防止多次定义globalEx
            }
		}
		
		/* 全局添加扩展域 */
        if (globalExSysHeadMeta != null) {
            for (FieldMeta meta : fileBasedSysExList) {
                // Global children are appended after each file's own children. Services hold these
                // same FieldMeta objects by reference, so every service sees the added fields. A
                // file without its own head has an empty default head, which ends up holding only
                // the global fields.
                meta.getChildren().addAll(globalExSysHeadMeta.getChildren());
            }
        }
        if (globalExAppHeadMeta != null) {
            for (FieldMeta meta : fileBasedAppExList) {
                meta.getChildren().addAll(globalExAppHeadMeta.getChildren());
            }
        }
		
		return list;
	}
	
	/**
	 * 本地配置文件解析
	 * @param list
	 * @param fileBasedSysExList
	 * @param fileBasedAppExList
	 * @param conf
	 * @throws A3Exception 
	 */
	@SuppressWarnings("unchecked")
    private void handleLocal(List<ServiceMeta> list, List<FieldMeta> fileBasedSysExList, 
            List<FieldMeta> fileBasedAppExList, Configuration conf) throws A3Exception{
		
		/* exSysHead处理 */
        Node exSysHead = conf.getRootNode().getChild("exSysHead");
        // Every file contributes exactly one head to each list, even when it declares none, so
        // global fields can still be merged in later. The same head object is shared by all
        // services of the file.
        FieldMeta exSysHeadMeta = new FieldMeta("exSysHead", "", "object", "", 
                new ArrayList<FieldMeta>());
        if (exSysHead != null) { // 文件配置了exSysHead
            exSysHeadMeta = this.buildFieldMeta(null, exSysHead);
            fileBasedSysExList.add(exSysHeadMeta);
        }
        else { // 文件没有配置exSysHead,默认的空exSysHead将其加进去
            exSysHeadMeta = new FieldMeta();
            exSysHeadMeta.setType("object");
            exSysHeadMeta.setName("exSysHead");
            exSysHeadMeta.setChildren(new ArrayList<FieldMeta>());
            fileBasedSysExList.add(exSysHeadMeta);
        }
        
        /* exAppHead处理 */
        Node exAppHead = conf.getRootNode().getChild("exAppHead");
        FieldMeta exAppHeadMeta = new FieldMeta("exAppHead", "", "object", "", 
                new ArrayList<FieldMeta>());
        if (exAppHead != null) { // 文件配置了exAppHead
            exAppHeadMeta = this.buildFieldMeta(null, exAppHead);
            fileBasedAppExList.add(exAppHeadMeta);
        }
        else { // 文件没有配置exAppHead
            exAppHeadMeta = new FieldMeta();
            exAppHeadMeta.setType("object");
            exAppHeadMeta.setName("exAppHead");
            exAppHeadMeta.setChildren(new ArrayList<FieldMeta>());
            fileBasedAppExList.add(exAppHeadMeta);
        }
		
		//取得services节点
		Node svcsNode = conf.getRootNode().getChild("services");	//导入来源整个文件的services（可能多个service）
		if (svcsNode != null) {
            // Each service is built independently, so one bad service does not stop the rest of
            // the file.
            List<Node> serviceNodes = svcsNode.getChildren("service");
            for (Node serviceNode : serviceNodes) {
                try {
                    // 根据节点信息,构建ServiceMeta对象
                    ServiceMeta meta = this.createServiceMeta(serviceNode);

                    // services节点上的属性作为未定义属性的默认值
                    for (DataElement de : svcsNode.getAttributes().getAttributes()) {
                        // Attributes set on the service win; attributes on the enclosing services
                        // node only fill gaps. For example, services retry="3" gives retry="3" to
                        // any service lacking retry.
                        if (! meta.containsAttribute(de.getName())) {
                            meta.setAttribute(de.getName(), de.getString());
                        }
                    }
                    
                    /* 设置super sysHead 和 appHead */
                    meta.setSysExHeadMeta(exSysHeadMeta);
                    meta.setAppExHeadMeta(exAppHeadMeta);
                    
                    /* 全部加载 */
                    list.add(meta);
                }
                catch (Exception e) {
                    // The failing service is logged and left out of the list; later services in
                    // the same file still load.
                    ARE.getLog(this.getClass()).error("处理service节点报错", e);
                    continue;
                }
            }
        }
		
	}

	/**
	 * 获取文件列表工具类
	 * @param filepath 过滤文件
	 * @return 文件列表
	 */
	protected File[] listFiles(String filepath) {
		// Turns a wildcard file name into a regex and lists matching plain files in its directory.
		// For example, conf/osf_*.xml lists files in conf whose names match osf_.*\.xml;
		// directories are excluded.
		File fp = new File(filepath);
		String p = fp.getParent();
		File dir = new File(p);
		FileFilterByName ff = new FileFilterByName();
		ff.setDirectoryInclude(false);
		// Dots are escaped before stars are expanded, so the dot added by ".*" is not escaped
		// again.
		String np = fp.getName().replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*");
		ff.setNamePattern(np);
		return dir.listFiles(ff);
	}

	/**
	 * 获取ServiceMeta
	 * @param svcNode
	 * @return
	 * @throws A3Exception
	 */
	@SuppressWarnings("unchecked")
	private ServiceMeta createServiceMeta(Node svcNode) throws A3Exception {
		ServiceMeta serviceMeta = new ServiceMeta();
		serviceMeta.setServiceSource(this);
		Attributes attrs = svcNode.getAttributes();

		// 取得code,没有的情况下为空
		DataElement code = attrs.getAttribute("code");
		// The code attribute is optional; a blank code is later replaced with the name.
		if (!StringX.isSpace(code)) {
			serviceMeta.setCode(code.getString());
		}
		
		// 取得Name，不可以为空
		DataElement name = attrs.getAttribute("name");
		// A missing or blank name is the one fatal attribute check and throws OSFException.
		if (StringX.isSpace(name)) {
			ARE.getLog(this.getClass()).error("com.velvora.osf.manager.ServiceMetaLoader: service name is null or empty!");
			throw new OSFException(OSFException.S0010_SERVICE_SOURCE, "com.velvora.osf.manager.ServiceMetaLoader: service  name is null or empty!");
		}
		// A name without a dot is only logged; loading goes on.
		if (name.getString().contains(".") == false) {
			ARE.getLog(this.getClass()).error("serviceName 没分段：" + name.toString());
		}
		serviceMeta.setName(name.getString());

		// 处理其他的自定义属性
		List<String> otherAttrs = Arrays.asList(new String[] { "code", "name", "label", "serviceMethod" });
		for (DataElement attr : attrs.getAttributes()) {
			if (!otherAttrs.contains(attr.getName())) {
				serviceMeta.setAttribute(attr.getName(), attr.getString());
			}
		}

		// code如有为空则name=code
		if (StringX.isEmpty(serviceMeta.getCode())) {
			serviceMeta.setCode(serviceMeta.getName());
		}

		// Any failure below, such as a non-numeric threadSize or an unknown tag in the request
		// tree, is wrapped in OSFException and rethrown to handleLocal.
		try {
			// 取得服务对应的方法,不必须
			DataElement method = attrs.getAttribute("serviceMethod");
			if (!StringX.isEmpty(method)) {
				serviceMeta.setMethod(method.getString());
			}

			// 取得服务标签,不必须
			DataElement label = attrs.getAttribute("label");
			if (!StringX.isEmpty(label)) {
				serviceMeta.setLabel(label.getString());
			}

			// 取得服务描述
			if (svcNode.getChild("describe") != null) {
				serviceMeta.setDescribe(svcNode.getChild("describe").getValue());
			}

			// 取得执行线程数量
			DataElement threadSize = attrs.getAttribute("threadSize");
			if (!StringX.isSpace(threadSize)) {
				int size = threadSize.getInt();
				// A zero or negative thread size, or a non-positive rate, is ignored and the
				// ServiceMeta keeps its default. clientMaxWait, by contrast, accepts 0.
				if (size > 0) {
					serviceMeta.setThreadSize(size);
				}
			}
			// 取得服务限额
			DataElement rateLimit = attrs.getAttribute("rateLimit");
			if (!StringX.isSpace(rateLimit)) {
				double rate = rateLimit.getDouble();
				if (rate > 0.0) {
					serviceMeta.setRateLimit(rate);
				}
			}
			// 设置超时时间
			DataElement clientMaxWait = attrs.getAttribute("clientMaxWait");
			if (!StringX.isSpace(clientMaxWait)) {
				long wait = clientMaxWait.getLong();
				if (wait >= 0) {
					serviceMeta.setClientMaxWait(wait);
				}
			}
			// 设置field tag meta
			// request filed tag 信息

			Node reqNode = svcNode.getChild("request");
			// A missing request or response node still yields an empty FieldMeta body, so both
			// body metas are never null.
			FieldMeta fmRequest = new FieldMeta();
			if (reqNode != null) {
				fmRequest = this.buildFieldMeta(null, reqNode);
			}

			// response filed tag 信息
			FieldMeta fmResponse = new FieldMeta();
			Node resNode = svcNode.getChild("response");
			if (resNode != null) {
				fmResponse = this.buildFieldMeta(null, resNode);
			}

			// 请求、响应体统一设置为OBJECT类型
			fmRequest.setType("OBJECT");
			fmResponse.setType("OBJECT");

			serviceMeta.setRequestBodyMeta(fmRequest);
			serviceMeta.setResponseBodyMeta(fmResponse);
			serviceMeta.setBodyMetaLoaded(true);

		}
		catch (Exception e) {
			ARE.getLog(this.getClass()).error("service config error :" + serviceMeta.getIdentifier());
			throw new OSFException(OSFException.S0010_SERVICE_SOURCE, e,
					new Object[] { e.getMessage() });
		}
		return serviceMeta;
	}

	/**
	 * 创建配置的字段类型元素
	 * 
	 * @param parent 父节点
	 * @param fieldNode 当前节点
	 * @return 字段元素；fieldSetRef/jboRef节点的字段直接加入父节点，返回null
	 * @throws A3Exception
	 */
	@SuppressWarnings("unchecked")
	private FieldMeta buildFieldMeta(FieldMeta parent, Node fieldNode) throws A3Exception {
		// Returns the field tree for one node and recurses into children of object types.
		String fn = fieldNode.getName();
		boolean isObject = false;
		FieldMeta result = new FieldMeta();

		// 系统字段信息，默认是对象，如果配置了type则以配置的为准
		List<String> sysFieldSets = Arrays.asList(new String[] { "request", "response", "exSysHead", "exAppHead" });
		// The four system tags default to object, but a type attribute on them can still override
		// this further down.
		if (sysFieldSets.contains(fn)) {
			isObject = true;
		}
		// 平台字段信息
		List<String> fieldSets = Arrays.asList(new String[] { "request", "response", "exSysHead", "exAppHead", "field" });
		if (fieldSets.contains(fn)) {
			String fieldname = fieldNode.getAttributes().getAttribute("name", "").getString(); // 取字段名称
			String fieldlabel = fieldNode.getAttributes().getAttribute("label", "").getString(); // 取字段标签
			String fieldLength = fieldNode.getAttributes().getAttribute("length", "").getString(); // 取字段长度
			result.setLength(fieldLength);
			// 原始类型
			String originalType = fieldNode.getAttributes().getAttribute("type", "").getString();
			result.setOriginalType(originalType);
			String strType = fieldNode.getAttributes().getAttribute("type", "").getString().toUpperCase(); // 取字段类型，转大写
			// tag是field且没有名字或type
			if (fn.equalsIgnoreCase("field")) {
				if (StringX.isEmpty(fieldname)) {
					throw new OSFException(OSFException.S0010_SERVICE_SOURCE, "field name is null or empty");
				}

				if (StringX.isEmpty(strType)) {
					throw new OSFException(OSFException.S0010_SERVICE_SOURCE, "field type is null or empty");
				}
			}
			result.setLabel(fieldlabel);

			// Every attribute other than these four is copied onto the FieldMeta unchanged.
			List<String> otherAttrs = Arrays.asList(new String[] { "name", "label", "type", "length" }); // 处理其他fieldNode属性信息
			for (DataElement attr : fieldNode.getAttributes().getAttributes()) {
				if (!otherAttrs.contains(attr.getName())) {
					result.setAttribute(attr.getName(), attr.getString());
				}
			}

			// 未知类型按string处理，只记录警告，不报错
			Pattern PATTERN_STRING = Pattern.compile("(?:(?:STRING)|(?:CHAR)|(?:VCHAR)|(?:VARCHAR)|(?:NCHAR)).*");
			Pattern PATTERN_NUMBER = Pattern.compile("(?:(?:NUMBER)|(?:DOUBLE)|(?:FLOAT)|(?:INT)|(?:LONG)|(?:SHORT)).*");
			Pattern PATTERN_BOOL = Pattern.compile("BOOL.*");
			Pattern PATTERN_OBJECT = Pattern.compile("(?:(?:OBJ)|(?:STRUCT)).*");
			Pattern PATTERN_ARRAY = Pattern.compile(".+?\\[\\s*\\]");

			// Fixed names and the OBJECT type replace whatever the system tags declare, so request
			// always becomes reqBody and response resBody.
			if (fn.equalsIgnoreCase("request")) {
				strType = "OBJECT";
				fieldname = "reqBody";
			}
			if (fn.equalsIgnoreCase("response")) {
				strType = "OBJECT";
				fieldname = "resBody";
			}
			if (fn.equalsIgnoreCase("exSysHead")) {
				strType = "OBJECT";
				fieldname = "exSysHead";
			}
			if (fn.equalsIgnoreCase("exAppHead")) {
				strType = "OBJECT";
				fieldname = "exAppHead";
			}

			// String is the fallback, so an unknown type only logs a warning. Example: "VARCHAR2"
			// gives string, "INTEGER" gives number (prefix INT), "STRUCT[]" gives object.
			String typeName = "string";
			if (PATTERN_STRING.matcher(strType).matches()) {
				typeName = "string";
			}
			else if (PATTERN_NUMBER.matcher(strType).matches()) {
				typeName = "number";
			}
			else if (PATTERN_BOOL.matcher(strType).matches()) {
				typeName = "boolean";
			}
			else if (PATTERN_OBJECT.matcher(strType).matches()) {
				typeName = "object";
			}
			else if (strType.trim().equalsIgnoreCase("date")) { // 日期类型也按字符串来处理
				typeName = "string";
			}
			else {
				ARE.getLog(this.getClass()).warn("ServiceMetaLoader.buildFieldMeta遇到未知类型(" + fn + ":" + strType + ")");
			}

			// The array check runs on the full upper-cased type and needs brackets at the end. For
			// example, "STRING[ ]" becomes "string[]" and "OBJ[]" becomes "object[]".
			boolean array = PATTERN_ARRAY.matcher(strType).matches();
			if (array) {
				typeName = typeName + "[]";
			}
			result.setName(fieldname);
			result.setType(typeName);

			// 动态子结构层级处理
			Attributes fldAttrs = fieldNode.getAttributes();
			// Whether children are read depends on the raw type attribute, with all whitespace
			// removed, whenever one is present. So a request declared type="string" gets no
			// children, while "OBJECT[]" still counts as an object.
			DataElement aType = fldAttrs.getAttribute("type");
			if (!StringX.isSpace(aType)) {
				String strType1 = StringX.trimAll(aType.getString()).toUpperCase();
				isObject = PATTERN_OBJECT.matcher(strType1).matches();
			}
			if (isObject) {
				result.setChildren(new ArrayList<FieldMeta>());
				for (Node cnode : fieldNode.getChildren()) {
					FieldMeta fmChild = this.buildFieldMeta(result, cnode);
					// Reference nodes return null after adding their fields to result directly, so
					// only real fields are added here.
					if (fmChild != null) {
						result.getChildren().add(fmChild);
					}
				}
			}

		}
		else if (fn.equalsIgnoreCase("fieldSetRef") || fn.equalsIgnoreCase("jboRef")) {
			// The parent is non-null here because the direct calls pass null only for request,
			// response, exSysHead and exAppHead nodes, and nested calls pass the enclosing result.
			List<FieldMeta> list = this.buildMetasFromJBO(fieldNode);
			parent.getChildren().addAll(list);
			return null;
		}
		else {
			// Any other tag throws, which fails the whole service in createServiceMeta.
			throw new OSFException(OSFException.S0010_SERVICE_SOURCE, "unknown tag:" + fn);
		}
		return result;
	}

	/**
	 * 通过JBO创建服务供参考的Field元素
	 * 
	 * @param fieldSetRefNode
	 * @return
	 * @throws AREException
	 */
	private List<FieldMeta> buildMetasFromJBO(Node fieldSetRefNode) throws AREException {
		List<FieldMeta> result = new ArrayList<FieldMeta>();
		Attributes attrs = fieldSetRefNode.getAttributes();
		DataElement aClass = attrs.getAttribute("class");
		// The class attribute is required; without it the whole reference fails.
		if (StringX.isSpace(aClass)) {
			throw new AREException("jboRef class missed!");
		}
		DataElement aAttributes = attrs.getAttribute("attributes");
		DataElement includes = attrs.getAttribute("includes");
		DataElement excludes = attrs.getAttribute("excludes");

		Pattern attrPattern = null;
		if (aAttributes != null) {
			// The attributes regex must match the whole attribute name, ignoring case.
			attrPattern = Pattern.compile(StringX.trimAll(aAttributes.getString()), Pattern.CASE_INSENSITIVE);
		}
		BizObjectClass m = JBOFactory.getBizObjectClass(StringX.trimAll(aClass.getString()));
		for (DataElement a : m.getAttributes()) {
			boolean matched = true;
			if (attrPattern != null) {
				matched = attrPattern.matcher(a.getName()).matches();
			}
			// The filters are applied in turn: regex, then includes (skipped when "*"), then
			// excludes. Lists are comma-split and compared in lower case, e.g. includes="Id, Name"
			// keeps id and name.
			if (matched && !StringX.isEmpty(includes) && !"*".equals(includes.getString())) {
				matched = Arrays.asList(includes.getString().toLowerCase().split("\\s*\\,\\s*")).contains(
						a.getName().toLowerCase());
			}
			if (matched && !StringX.isEmpty(excludes)) {
				matched = !Arrays.asList(excludes.getString().toLowerCase().split("\\s*\\,\\s*")).contains(
						a.getName().toLowerCase());
			}
			if (matched) {
				FieldMeta fm = new FieldMeta();
				fm.setName(a.getName());
				fm.setLabel(a.getLabel());
				fm.setLength((a.getLength()) + "");
				String typename = this.getTypeName(a.getType());
				fm.setType(typename);
				AttributeUIHints uihints = m.getAttributeUIHint(a.getName());
				if (uihints != null) {
					fm.setAttribute("required", (uihints.isRequired()) + "");
					String codeTable = uihints.getCodeTable();
					String newCodeTable = "";
					// Only when the value character is 1 are the codeTable keys kept. For example,
					// "{01,Yes},{02,No}" gives "01,02" once the trailing comma is cut.
					if (uihints.getValueCharacter() == 1 && !StringX.isEmpty(codeTable)) {

						// 取出代码表中每项{key,value}的key
						String reg = "\\{(.*?)\\,.*?\\}";
						Matcher matcher = Pattern.compile(reg).matcher(codeTable);

						while (matcher.find()) {
							String key = matcher.group(1);
							newCodeTable += key + ",";
						}

					}
					if (!newCodeTable.isEmpty()) {

						newCodeTable = newCodeTable.substring(0, newCodeTable.length() - 1);

						fm.setAttribute("codeTable", newCodeTable);

					}
					Object[] bounds = uihints.getBoundValues();
					// Min and max are set only for NUMBER fields with exactly two bounds; a null
					// bound leaves its side unset.
					if ("NUMBER".equalsIgnoreCase(typename) && (bounds != null && bounds.length == 2)) {
						if (bounds[0] != null) {
							String min = (bounds[0]) + "";
							fm.setAttribute("min", min);
						}
						if (bounds[1] != null) {
							String max = (bounds[1]) + "";
							fm.setAttribute("max", max);
						}
					}
				}
				result.add(fm);
			}
		}
		return result;
	}

	/**
	 * 取字段类型
	 * 
	 * @param type DataElement类型码
	 * @return
	 */
	private String getTypeName(int type) {
		// Maps type codes to names: 0 and 16 give STRING; 1, 2 and 4 give NUMBER; 8 gives BOOLEAN.
		if (type == 0) {
			return "STRING";
		}
		else if (type == 8) {
			return "BOOLEAN";
		}
		else if (type == 1) {
			return "NUMBER";
		}
		else if (type == 2) {
			return "NUMBER";
		}
		else if (type == 4) {
			return "NUMBER";
		}
		else if (type == 16) {
			return "STRING";
		}
		// Any other code returns this fixed text, which is stored as the field type as is.
		return "未知待完善";
	}

	@Override
	public ServiceMeta[] getServiceMetas(ServiceManager manager) throws Exception {
		if (this.configFile == null) {
			throw new Exception("没有配置configFile");
		}
		String s = this.configFile;
		// Outer whitespace is trimmed and spaces around ASCII commas are removed. For example, "
		// a.xml , b.xml，c.xml" splits into a.xml, b.xml and c.xml.
		s = s.replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll("\\s*,\\s*", ",");
		String[] configs = s.split("[,，]");
		List<ServiceMeta> metas = this.loadServiceMetas(configs);
		return metas.toArray(new ServiceMeta[0]);

	}

	/**
	 * 保存接口服务数据
	 * 
	 * @param meta
	 * @throws Exception
	 */
	@Override
	public void save(ServiceMeta meta) throws Exception {
		// This source is read-only; every save call throws.
		throw new Exception("兼容的配置（osf1.1及以前），不支持反向保存");
	}

}
