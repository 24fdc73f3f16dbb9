/*
 * Serves HTTP requests through a StringPayloadServerModel built in init from the servlet's init
 * parameters. doPost forwards upload and download actions to a configured servlet. For any other
 * action it builds an OSFContext with addresses, the raw request and response, and an optional
 * service id taken from the path. It then sets CORS and configured headers and passes the streams
 * to the model. GET returns a fixed text, and OPTIONS answers CORS preflight.
 */
package com.velvora.osf.server;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.packer.JSONPacker;
import com.velvora.osf.tool.Tools;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@MultipartConfig
public class MicroServiceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Read from the fileServletUrl init parameter; while null, upload and download posts fail with
	 * ServletException.
	 */
	private String fileServletUrl=null;
	private StringPayloadServerModel serverModel;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ARE.getLog(this.getClass()).debug("Access From Get");
		resp.getOutputStream().write("Not support".getBytes());
	}
	
	/**
	 * 允许跨域时返回跨域响应头，否则返回404。
	 */
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Configured headers are applied in both branches, after the CORS headers or the 404.
		if(isAllOriginAllowed()){
			this.handleCs(resp);
		}else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		setHeaders(resp);
	}
	
	/**
	 * Uses wildcard origin and headers; the max age of 86400 seconds lets browsers cache the
	 * preflight answer for one day.
	 */
	protected void handleCs(HttpServletResponse response){
		// 响应头设计
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Headers", "*");
        response.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE");
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Max-Age", "86400");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String osfAction = req.getHeader("OSFAction");
		// Only the exact lowercase header values trigger forwarding; the forwarded servlet handles
		// the whole exchange.
		if("download".equals(osfAction)||"upload".equals(osfAction)){
			if(fileServletUrl==null) throw new ServletException("MicroServiceServlet没有配置uploadUrl");
			req.getRequestDispatcher(fileServletUrl).forward(req, resp);
			return;
		}
		ServletInputStream in = null;
		ServletOutputStream out = null;
		try {
			in = req.getInputStream();
			out = resp.getOutputStream();
			
			OSFContext context = serverModel.createOSFContext();
			context.setClientAddress(req.getRemoteAddr());
			context.setServerAddress(req.getLocalAddr());
			context.setObjectAttribute("httpServletRequest", req);
			context.setObjectAttribute("httpServletResponse", resp);
			// The client's serviceId2Url mode names the service by the path only: /a/b/c.serv is a.b.c.
			String path = req.getPathInfo();
			// getPathInfo is null when the mapping leaves no extra path; any path not ending in
			// .serv leaves the service id unset.
			if(path != null && path.endsWith(".serv")) context.setServiceId(path.substring(1, path.length() - 5).replace('/', '.'));
			// Headers are set before service writes the body, because headers cannot change once
			// the response is committed.
			if(isAllOriginAllowed()) {
				this.handleCs(resp);
			}
			setHeaders(resp);
			serverModel.service(in, out, context);
		}catch(OutOfLoadException e) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN,"server is busy");
			ARE.getLog(this.getClass()).error("超出流量控制，请求被拒绝...");
		}finally {
			// Both streams are closed whether the call succeeded or threw.
			Tools.tryClose(in);
			Tools.tryClose(out);
		}
	}
	/**
	 * For a JSONPacker, it sets a JSON content type in the model's encoding. Every init parameter
	 * named header.X then becomes response header X; for example, header.Cache-Control=no-store
	 * sends Cache-Control: no-store.
	 */
	private void setHeaders(HttpServletResponse resp) {
		if(serverModel.getPacker() instanceof JSONPacker) {
			resp.setContentType("application/json");
			resp.setCharacterEncoding(serverModel.getEncoding());
		}
		Enumeration<String> e = this.getServletConfig().getInitParameterNames();
		while(e.hasMoreElements()) {
			String key = e.nextElement();
			if(key.startsWith("header.")) {
				String value = this.getServletConfig().getInitParameter(key);
				String headerName = key.substring("header.".length());
				resp.setHeader(headerName, value);
			}
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ARE.getLog(this.getClass()).info(config.getServletName()+"【启动开始】-- OSFServlet...");
		// Every init parameter is copied into the model's configuration; serverName is set
		// afterwards, so it always equals the servlet name.
		Properties prop = new Properties();
		Enumeration<String> e = config.getInitParameterNames();
		String name;
		while(e.hasMoreElements()) {
			name = e.nextElement();
			prop.setProperty(name, config.getInitParameter(name));
		}
		prop.setProperty("serverName", config.getServletName());
		try {
			serverModel = new StringPayloadServerModel(prop);
			serverModel.setServer(this);
		} catch (OSFException e1) {
			ARE.getLog(this.getClass()).error(this.getClass().getName() + "启动报错", e1);
			// Throwing from init keeps the container from putting this servlet into service.
			throw new ServletException(this.getClass().getName() + "启动报错", e1);
		}
		// JSON is the default packer, which setHeaders then recognizes for the content type.
		if(serverModel.getPacker()==null) {
			serverModel.setPacker(new JSONPacker());
		}
		fileServletUrl=config.getInitParameter("fileServletUrl");
		ARE.getLog(this.getClass()).info(config.getServletName()+"【启动完毕】-- OSFServlet...");
	}
	@Override
	public void destroy() {
		serverModel.destroy();
		super.destroy();
	}
	
	/**
	 * True only when fileServletUrl is set and not empty.
	 */
	public boolean fileLoadSupported() {
		return !StringX.isEmpty(fileServletUrl);
	}
	
	/**
	 * 是否允许跨域。<br>
	 * 服务启动配置项server.allOriginAllowed优先。普通（未启动）调用，以：<br>
	 * 系统配置中OSFConfig.allOriginAllowed为准。<br>
	 */
	public boolean isAllOriginAllowed() {
		// Read on each call. The init parameter must be exactly "true"; any other value, including
		// "TRUE", means false, and a missing one defers to the global OSF configuration.
		String allowed = getServletConfig().getInitParameter("server.allOriginAllowed");
		if(allowed == null) {
			return OSFManager.getOSFConfig().isAllOriginAllowed();
		}
		return "true".equals(allowed);
	}
	
}
