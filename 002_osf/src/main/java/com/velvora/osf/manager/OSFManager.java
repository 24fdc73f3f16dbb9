/*
 * Finds osf.xml, builds an OSFConfig from it, adds the built-in XML service sources and then runs
 * the base-class indexing, which calls loadServiceMetas. That method gathers metas from every
 * configured source, applies the global filter and the handlers, and keeps only metas whose code
 * and name are both unique. The config file is chosen in this order: the system property, then a
 * path given through setOsfconfig, then the ARE property, then the first default path that exists.
 */
package com.velvora.osf.manager;

import com.velvora.are.A3Exception;
import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.are.util.conf.Configuration;
import com.velvora.are.util.conf.Node;
import com.velvora.osf.OSFConfig;
import com.velvora.osf.OSFException;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.ServiceSource;
import com.velvora.osf.controller.ReflactionController;
import com.velvora.osf.server.ServiceHandler;
import com.velvora.osf.tool.ResourceLoader;
import com.velvora.osf.tool.Tools;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * @Description:OSF的管理类
 */
public class OSFManager extends BaseManager
{
	/**
	 * -Dcom.velvora.osf.manager.OSFManager.osfConfigFile
	 */
	public static final String OSF_CONFIG_FILE = "com.velvora.osf.manager.OSFManager.osfConfigFile";

	/**
	 * Null until initManager runs, so getConfig returns null before then.
	 */
	private OSFConfig osfConfig;
	/**
	 * osf.xml文件
	 */
	private String osfConfigFile;

	@Override
	protected void initManager() throws A3Exception
	{
		String systemOSFConfigFile = System.getProperty(OSF_CONFIG_FILE);
		if (!StringX.isEmpty(systemOSFConfigFile))
		{
			ARE.getLog(this.getClass())
					.info("配置了系统环境参数" + OSF_CONFIG_FILE + "优先使用：" + systemOSFConfigFile);
			// The system property overwrites any path already set through setOsfconfig.
			osfConfigFile = systemOSFConfigFile;
		}

		String areOSFConfigFile = ARE.getProperty(OSF_CONFIG_FILE);
		// The ARE property is used only when no path was set by the system property or by
		// setOsfconfig.
		if (osfConfigFile == null && !StringX.isEmpty(areOSFConfigFile))
		{
			ARE.getLog(this.getClass())
					.info("配置了ARE参数" + OSF_CONFIG_FILE + "优先使用：" + areOSFConfigFile);
			osfConfigFile = areOSFConfigFile;
		}

		if (osfConfigFile == null)// 未指定配置文件时按默认路径查找
		{
			// 按顺序查找，使用第一个存在的资源
			String paths[] =
			{ "${CONFDIR}/osfconfig/osf.xml", "/WEB-INF/etc/osfconfig/osf.xml", "/etc/osfconfig/osf.xml" };
			InputStream osfconfigIn = null;
			for (String path : paths)
			{
				try
				{
					// The first existing resource wins; the loop breaks after a successful build.
					osfconfigIn = ResourceLoader.getAsStream(path);
					if (osfconfigIn != null)
					{
						ARE.getLog(this.getClass())
								.info("OSFManager尝试查找" + path + "，该资源存在！");
						Configuration conf = Tools.getConfiguration(osfconfigIn);
						Node nodeRoot = conf.getRootNode();
						// The root node is tagged with the OSFConfig class name before building,
						// and the built object is cast to OSFConfig.
						nodeRoot.getAttributes()
								.addAttribute("className", OSFConfig.class.getName());
						osfConfig = (OSFConfig) Tools.buidObject(nodeRoot);

						// 处理Properties和自定义配置
						handlerProperties(nodeRoot);

						// 找到就跳过
						break;
					} else
					{
						ARE.getLog(this.getClass())
								.info("OSFManager尝试查找" + path
										+ "，该资源不存在！");
					}
				} catch (Exception e)
				{
					// A failure on one path is logged and the search goes on to the next path.
					ARE.getLog(this.getClass())
							.error(e);
				} finally
				{
					// Each attempted stream is closed whether or not it was found or parsed.
					Tools.tryClose(osfconfigIn);
				}
			}
			// 如果没有找到任何资源，则直接使用内置缺省配置
			if (osfConfig == null)
			{
				ARE.getLog(this.getClass())
						.info("没有查找到任何osf.xml，使用内置配置");
				osfConfig = new OSFConfig();
			}
		} else
		{
			InputStream in = null;
			try
			{
				in = ResourceLoader.getAsStream(osfConfigFile);
				Configuration conf = Tools.getConfiguration(in);
				Node nodeRoot = conf.getRootNode();
				nodeRoot.getAttributes()
						.addAttribute("className", OSFConfig.class.getName());
				osfConfig = (OSFConfig) Tools.buidObject(nodeRoot);

				// 处理Properties和自定义配置
				handlerProperties(nodeRoot);

				ARE.getLog(this.getClass())
						.info("加载OSFConfig完成");
			} catch (Exception e)
			{
				// An explicitly named file that fails to load stops initialization, unlike the
				// default-path search.
				throw new OSFException(OSFException.S0005_SERVER_CONFIG,
						"加载" + osfConfigFile);
			} finally
			{
				Tools.tryClose(in);
			}
		}

		// 处理内置默认服务源
		if (osfConfig.isBuildInXMLSourceEnabled())
			osfConfig.getServiceSources()
					.add(0, new XMLServiceSourceBuildIn());
		// Both built-in sources insert at index 0, so when both are enabled the 1_1 source runs
		// first, then the other built-in source, then the configured sources.
		if (osfConfig.isBuildInXMLSource11Enabled())
			osfConfig.getServiceSources()
					.add(0, new XMLServiceSourceBuildIn1_1());

		// Must come last, because the base class calls loadServiceMetas, which reads the osfConfig
		// built above.
		super.initManager();
	}

	/**
	 * 处理Properties和自定义配置
	 * 
	 * @param nodeRoot
	 */
	private void handlerProperties(Node nodeRoot)
	{
		// Properties
		Properties p = new Properties();
		// Every root attribute is copied, including the injected className.
		for (DataElement de : nodeRoot.getAttributes()
				.elementList())
		{
			p.setProperty(de.getName(), de.getString());
		}
		osfConfig.setProperties(p);
		// 处理server相关属性
		Node nodeServers = nodeRoot.getChild("servers");
		if (nodeServers != null)
		{
			// A server with the same name as an earlier one replaces it in getServerModels.
			for (Node nodeServer : nodeServers.getChildren("server"))
			{
				String serverName = nodeServer.getAttributes()
						.getString("name");
				Properties config = new Properties();
				// 增加服务器名称
				config.setProperty("serverName", serverName);
				for (Node prop : nodeServer.getChildren("property"))
				{
					String name = prop.getAttributes()
							.getAttribute("name")
							.getString();
					String value = prop.getAttributes()
							.getAttribute("value")
							.getString();
					config.setProperty(name, value);
				}
				ARE.getLog(this.getClass())
						.info(serverName + " 配置信息：" + config);
				osfConfig.getServerModels()
						.put(serverName, config);
			}
		}
	}

	@Override
	protected void shutdownManager()
	{
	}

	/**
	 * 服务点的检查，同名点的检查
	 */
	@Override
	protected ServiceMeta[] loadServiceMetas() throws A3Exception
	{
		// 统计获得的服务总数
		List<ServiceMeta> list = new ArrayList<ServiceMeta>();

		// 遍历所有的服务源
		for (ServiceSource source : osfConfig.getServiceSources())
		{
			// An exception from one source is logged and that source's metas are dropped, while
			// later sources still load.
			try
			{
				// 从不同的源取得服务
				long begin = System.currentTimeMillis();
				List<ServiceMeta> metas = Arrays.asList(source.getServiceMetas(this));
				List<ServiceMeta> accepted = null;

				// 根据全局过滤器对服务进行过滤
				if (osfConfig.getServiceFilter() != null)
				{
					accepted = new ArrayList<ServiceMeta>();
					for (ServiceMeta meta : metas)
					{
						if (osfConfig.getServiceFilter()
								.accept(meta))
							accepted.add(meta);
					}
				} else
					accepted = metas;
				long end = System.currentTimeMillis();
				// Example: 1234 ms becomes 1.234 s and is formatted as "1.2".
				String cost = new DecimalFormat("#.0").format((end - begin) / 1000.0);
				ARE.getLog(this.getClass())
						.info("从" + source.getClass() + "发现 " + metas.size() + " 个服务(" + accepted.size() + "被加载)，耗时：" + cost + " 秒");

				// 交由自定义的handler处理
				for (ServiceHandler h : osfConfig.getServiceHanlder())
				{
					// Each handler processes every accepted meta before the next handler runs.
					for (ServiceMeta meta : accepted)
					{
						h.handle(meta);
					}
				}

				// 加到最终的列表中去
				list.addAll(accepted);
			} catch (Exception e)
			{
				// 忽略此服务源的定义
				ARE.getLog(this.getClass())
						.error("从服务源" + source + "读取服务出错", e);
				continue;
			}
		}

		Map<String, ServiceMeta> result = new LinkedHashMap<String, ServiceMeta>();
		Map<String, ServiceMeta> resultByName = new LinkedHashMap<String, ServiceMeta>();
		List<ServiceMeta> uniqueMetas = new ArrayList<ServiceMeta>();
		boolean warnOWMeta = osfConfig.getProperty("warnOWMeta", "false")
				.equals("true");
		boolean strict = osfConfig.isStrictServiceNameCheck();
		for (ServiceMeta meta : list)
		{
			// 将ServiceMethod包含@Version 2但是形式为Version1的设为Version1
			handleVersion2(meta);

			boolean dup = false;
			// Code and name must be non-null here, since they are used as keys and uppercased in
			// strict mode.
			String dono = meta.getDono();
			String code = meta.getCode();
			String name = meta.getName();
			// In strict mode keys are uppercased, so codes "abc" and "ABC" count as duplicates.
			if (result.containsKey(strict ? code.toUpperCase() : code))
			{
				dup = true;
				// The error is added to the meta kept first, and only when the newcomer has no
				// dono or warnOWMeta is "true".
				if (dono == null || (dono != null && warnOWMeta))
					result.get(strict ? code.toUpperCase() : code).appendDefineError("ServiceCode重复:" + code);
			} else
				result.put(strict ? code.toUpperCase() : code, meta);

			if (resultByName.containsKey(strict ? name.toUpperCase() : name))
			{
				dup = true;
				if (dono == null || (dono != null && warnOWMeta))
					resultByName.get(strict ? name.toUpperCase() : name).appendDefineError("ServiceName重复:" + name);
			} else
				resultByName.put(strict ? name.toUpperCase() : name, meta);

			// A meta duplicated in either code or name is dropped entirely, yet a key it did not
			// duplicate stays claimed, so a later meta using that key is also dropped.
			if (!dup)
				uniqueMetas.add(meta);

		}

		return uniqueMetas.toArray(new ServiceMeta[0]);
	}

	/**
	 * 服务方法为Version1形式时，将服务标记为非Version2
	 * @param meta
	 */
	private void handleVersion2(ServiceMeta meta)
	{
		// This only turns version2 off and never sets it on.
		if (ReflactionController.isVersion1Method(meta.getServiceMethod()))
		{
			meta.setVersion2(false);
		}
	}

	public void setOsfconfig(String cfgPath) throws Exception
	{
		// Takes effect only if called before initManager and when the system property is unset.
		osfConfigFile = cfgPath;
	}

	@Override
	public OSFConfig getConfig()
	{
		return osfConfig;
	}
}
