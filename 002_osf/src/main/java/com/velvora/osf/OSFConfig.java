/*
 * Holds the framework's settings as plain fields with defaults, plus a general Properties bag and
 * per-server Properties keyed by server name. Three getters build their value on first call and
 * cache it: the cluster properties from zkConfigFile, the service filter and the service handler
 * list. Cached values are not rebuilt, so the settings they read must be set before the first
 * call; changing serviceFilterClass once a filter has been built has no effect. ExecuteResult
 * reads the ok code from the configuration ServiceManager returns, once, when that class loads.
 */
package com.velvora.osf;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.are.sql.tools.DBKeyUtil;
import com.velvora.osf.server.RegexServiceFilter;
import com.velvora.osf.server.ServiceFilter;
import com.velvora.osf.server.ServiceHandler;
import com.velvora.osf.tool.ResourceLoader;
import com.velvora.osf.tool.Tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * OSF框架配置信息。
 *
 */
public class OSFConfig {
	private String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
	private String shortDateFormat = "yyyy/MM/dd";

	private String zkConfigFile = "${CONFDIR}/osfconfig/zkconfig.properties";
	private String okCode = "0";

	private Properties zkProp = null;
	private String serverLocale = "zh_CN.UTF-8";
	private boolean fieldTypeStrictMatch = false;// 字段类型严格匹配
	private List<ServiceSource> serviceSources = new ArrayList<ServiceSource>();
	private boolean buildInXMLSourceEnabled = true;
	private boolean buildInXMLSource11Enabled = true;
	private Properties properties = new Properties();
	private String runMode = "Development";
	private int maxMessageLog = 100000;
	private String serviceFilterClass;
	/** 低优先级 */
	private String nameServiceFilterReg;
	/**
	 * Cached by getServiceFilter and null until a filter has been built.
	 */
	private ServiceFilter serviceFilter;
	private String serviceHandlerClasses;
	/**
	 * Cached by getServiceHanlder and null until the first call that succeeds.
	 */
	private List<ServiceHandler> serviceHandlers;
	/**
	 * Maps a server name to its Properties; getServerModel returns null for an unknown name.
	 */
	private Map<String, Properties> serverModels = new LinkedHashMap<String, Properties>();
	private boolean isVersion2 = true;
	private boolean useUuid = false;
	private boolean originalErrorExposed = false;
	private boolean allOriginAllowed = false;
	private boolean fieldExtensionAllowed = false;
	private boolean strictServiceNameCheck = false;

	/**
	 * 服务配置信息中字段格式化日期时间的格式。
	 * 默认为：yyyy-MM-dd HH:mm:ss
	 * @return 字段格式化日期时间的格式
	 */
	public String getDateTimeFormat() {
		return dateTimeFormat;
	}
	/**
	 * @see #getDateTimeFormat()
	 */
	public void setDateTimeFormat(String dateFormat) {
		this.dateTimeFormat = dateFormat;
	}

	/**
	 * Returns defaultValue when the key is absent from the properties bag.
	 */
	public String getProperty(String propName, String defaultValue) {
		return properties.getProperty(propName, defaultValue);
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getZkConfigFile() {
		return zkConfigFile;
	}

	public void setZkConfigFile(String zkConfigFile) {
		this.zkConfigFile = zkConfigFile;
	}

	/**
	 * Loads once and caches the result, and an empty file path returns null without reading. A
	 * read failure is logged and leaves the cache null, so each later call tries the file again.
	 * The stream is closed in every case.
	 */
	public Properties getZKProperties() {
		if (zkProp == null && !StringX.isEmpty(zkConfigFile)) {
			InputStream in = null;
			try {
				in = ResourceLoader.getAsStream(zkConfigFile);
				Properties p = new Properties();
				p.load(in);
				zkProp = p;
			} catch (Exception e) {
				ARE.getLog(getClass()).error("集群配置报错，文件路径：" + zkConfigFile, e);
			} finally {
				Tools.tryClose(in);
			}
		}
		return zkProp;
	}

	public String getServerLocale() {
		return serverLocale;
	}

	public void setServerLocale(String serverLocale) {
		this.serverLocale = serverLocale;
	}

	/**
	 * 获取成功的服务返回码
	 */
	public String getOkCode() {
		return okCode;
	}
	/**
	 * 设置成功的服务返回码，默认为"0"。
	 */
	public void setOkCode(String okCode) {
		this.okCode = okCode;
	}
	
	/**
	 * 是否是开发模式
	 * @return boolean
	 */
	public boolean isDevelopmentMode(){
	    // True if either runMode or the osf.mode system property equals Development in any case,
	    // so a runMode of "Production" run with -Dosf.mode=development still counts as
	    // development.
	    return "Development".equalsIgnoreCase(runMode) || "Development".equalsIgnoreCase(System.getProperty("osf.mode"));
	}

	public String getRunMode() {
		return runMode;
	}

	public void setRunMode(String runMode) {
		this.runMode = runMode;
	}

	public boolean isFieldTypeStrictMatch() {
		return fieldTypeStrictMatch;
	}

	public void setFieldTypeStrictMatch(boolean fieldTypeStrictMatch) {
		this.fieldTypeStrictMatch = fieldTypeStrictMatch;
	}

	public String getShortDateFormat() {
		return shortDateFormat;
	}

	public void setShortDateFormat(String shortDateFormat) {
		this.shortDateFormat = shortDateFormat;
	}

	public int getMaxMessageLog() {
		return maxMessageLog;
	}

	public void setMaxMessageLog(int maxMessageLog) {
		this.maxMessageLog = maxMessageLog;
	}

	public List<ServiceSource> getServiceSources() {
		return serviceSources;
	}

	public void setServiceSources(List<ServiceSource> serviceSources) {
		this.serviceSources = serviceSources;
	}

	public boolean isBuildInXMLSourceEnabled() {
		return buildInXMLSourceEnabled;
	}

	public void setBuildInXMLSourceEnabled(boolean buildInXMLSourceEnabled) {
		this.buildInXMLSourceEnabled = buildInXMLSourceEnabled;
	}
	public boolean isBuildInXMLSource11Enabled() {
		return buildInXMLSource11Enabled;
	}
	public void setBuildInXMLSource11Enabled(boolean buildInXMLSource11Enabled) {
		this.buildInXMLSource11Enabled = buildInXMLSource11Enabled;
	}

	public String getServiceFilterClass() {
		return serviceFilterClass;
	}
	public void setServiceFilterClass(String serviceFilterClass) {
		this.serviceFilterClass = serviceFilterClass;
	}

	/**
	 * The class name wins over nameServiceFilterReg: when it is set the regex is ignored even if
	 * creating the class fails, in which case the error is logged, null is returned and the next
	 * call tries again. With only the regex, the filter matches it against the name attribute.
	 * With neither, null is returned on every call.
	 */
	public ServiceFilter getServiceFilter() {
		if (this.serviceFilter == null) {
			if (this.serviceFilterClass != null) {
				try {
					this.serviceFilter = (ServiceFilter) Class.forName(this.serviceFilterClass).newInstance();
				} catch (Exception e) {
					ARE.getLog(getClass()).error("", e);
				}
			} else if (this.nameServiceFilterReg != null) {
				RegexServiceFilter rsf = new RegexServiceFilter();
				rsf.setAttributeName("name");
				rsf.setRegex(this.nameServiceFilterReg);
				this.serviceFilter = rsf;
			}
		}
		return this.serviceFilter;
	}

	public String getNameServiceFilterReg() {
		return nameServiceFilterReg;
	}

	public void setNameServiceFilterReg(String nameServiceFilterReg) {
		this.nameServiceFilterReg = nameServiceFilterReg;
	}

	public Map<String, Properties> getServerModels() {
		return serverModels;
	}
	public Properties getServerModel(String serverName) {
		return serverModels.get(serverName);
	}

	public void setServerModels(Map<String, Properties> serverModels) {
		this.serverModels = serverModels;
	}

	public String getServiceHandlerClasses() {
		return serviceHandlerClasses;
	}
	
	/**
	 * Creates each class parsed from serviceHandlerClasses, in listed order, through its
	 * no-argument constructor and caches the list. With no classes configured an empty list is
	 * cached.
	 */
	public List<ServiceHandler> getServiceHanlder() {
		if (this.serviceHandlers == null) {
			List<ServiceHandler> handlers = new ArrayList<ServiceHandler>();
			if (this.serviceHandlerClasses != null) {
				String[] classNames = StringX.parseArray(this.serviceHandlerClasses);
				for (String clazz: classNames) {
					try {
						ServiceHandler h = (ServiceHandler) Class.forName(clazz).newInstance();
						handlers.add(h);
					} catch (Exception e) {
						// Any class that fails to load or instantiate aborts the setup, and the
						// exception names that class. Nothing is kept, so the next call fails too.
						throw new RuntimeException("初始化：" + clazz, e);
					}
				}
			}
			this.serviceHandlers = handlers;
		}
		return this.serviceHandlers;
	}
	
	public void setServiceHandlerClasses(String serviceHandlerClasses) {
		this.serviceHandlerClasses = serviceHandlerClasses;
	}

	public boolean isVersion2() {
		return isVersion2;
	}

	/**
	 * Sets the flag that isVersion2 reports.
	 */
	public void setUseNewJson(boolean useNewJson) {
		this.isVersion2 = useNewJson;
	}

	public boolean isUseUuid() {
		return useUuid;
	}
	public void setUseUuid(boolean useUuid) {
		this.useUuid = useUuid;
	}
	/**
	 * Returns a random UUID string when useUuid is set, otherwise a serial number from DBKeyUtil
	 * called with an empty string.
	 */
	public String nextSerialNo() {
		return useUuid ? UUID.randomUUID().toString() : DBKeyUtil.getSerialNo("");
	}

	public boolean isOriginalErrorExposed() {
		return originalErrorExposed;
	}

	public void setOriginalErrorExposed(boolean originalErrorExposed) {
		this.originalErrorExposed = originalErrorExposed;
	}
	
	public boolean isAllOriginAllowed() {
		return allOriginAllowed;
	}
	
	public void setAllOriginAllowed(boolean allOriginAllowed) {
		this.allOriginAllowed = allOriginAllowed;
	}

	public boolean isFieldExtensionAllowed() {
		return fieldExtensionAllowed;
	}

	public void setFieldExtensionAllowed(boolean fieldExtensionAllowed) {
		this.fieldExtensionAllowed = fieldExtensionAllowed;
	}

	public boolean isStrictServiceNameCheck() {
		return strictServiceNameCheck;
	}

	public void setStrictServiceNameCheck(boolean strictServiceNameCheck) {
		this.strictServiceNameCheck = strictServiceNameCheck;
	}
}
