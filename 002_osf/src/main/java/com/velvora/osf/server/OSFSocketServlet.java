/*
 * Uses the servlet lifecycle to run a StringPayloadSocketServer rather than to serve HTTP, so GET
 * and POST always throw. init combines the init parameters, serverName and the properties file
 * named by socketServer.configFile, then starts the socket server. destroy shuts it down.
 */
package com.velvora.osf.server;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.osf.OSFException;
import com.velvora.osf.tool.ResourceLoader;
import com.velvora.osf.tool.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OSFSocketServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private StringPayloadSocketServer osfServer;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			throw new ServletException("不能访问这个");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		throw new ServletException("不能访问这个");
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Properties prop = new Properties();
		Enumeration<String> e = config.getInitParameterNames();
		String name;
		while(e.hasMoreElements()) {
			name = e.nextElement();
			prop.setProperty(name, config.getInitParameter(name));
		}
		prop.setProperty("serverName", config.getServletName());
		
		String ssconfig = config.getInitParameter("socketServer.configFile");
		// A missing or empty config file name stops startup before any server is created.
		if(StringX.isEmpty(ssconfig)) {
			throw new ServletException("socketServer.configFile为空");
		}
		InputStream in = null;
		Properties p = null;
		try {
			in = ResourceLoader.getAsStream(ssconfig);
			p = new Properties();
			p.load(in);
			// File properties are added last and override init parameters of the same name,
			// including serverName; for example, init x=1 and file x=2 give x=2.
			prop.putAll(p);
		} catch (Exception e1) {
			throw new ServletException("初始化Socket线程池", e1);
		}finally {
			// Closes the stream whether loading succeeded or failed.
			Tools.tryClose(in);
		}
		try {
			osfServer = new StringPayloadSocketServer(prop);
			osfServer.start();
		} catch (OSFException e1) {
			ARE.getLog(this.getClass()).error(this.getClass().getName() + "启动报错", e1);
			throw new ServletException(this.getClass().getName() + "启动报错", e1);
		}
	}
	@Override
	public void destroy() {
		// The field stays null when construction failed in init, so shutdown is only attempted on
		// a created server.
		if(osfServer!=null) {
			osfServer.shutdown();
		}
		super.destroy();
	}
	
}
