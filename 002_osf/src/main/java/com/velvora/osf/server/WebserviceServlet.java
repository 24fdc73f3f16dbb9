/*
 * Serves the model's services over HTTP: a query starting with "wsdl" returns a generated WSDL, a
 * POST body goes to the model, and a GET without that query gets an HTML link to the WSDL. init()
 * turns the servlet's init parameters into the model's configuration and reads the optional deploy
 * path, namespace and date-type settings used by both the WSDL and the default SOAP packer.
 */
package com.velvora.osf.server;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.manager.WSDLGenerator;
import com.velvora.osf.packer.SoapPacker;
import com.velvora.osf.tool.Tools;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebserviceServlet extends HttpServlet {
	private static final long serialVersionUID = 6490538292922267887L;
	private String wsDeployePath = null;
	/**
	 * Default used when the wsTargetNamespace init parameter is absent or empty.
	 */
	private String wsTargetNamespace = "http://www.osf-vendor.example/osf/ws/";
	private StringPayloadServerModel serverModel;
	private boolean dateTypeEnabled = false;
    
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// GET requests use the same handler, which then branches on the query and the method.
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/xml");
		String encoding = serverModel.getEncoding();
		resp.setCharacterEncoding(encoding);
		
        String query = req.getQueryString();
        String pathInfo = req.getPathInfo();
        // Checked before the HTTP method, so a POST with a "wsdl" query also gets the WSDL.
        if(query != null && query.toLowerCase().startsWith("wsdl")){
        	try {
        		String pkgPrefix = "";
        		if(pathInfo != null){
        			// Turns the path after the servlet into a package filter, for example "/a/b"
        			// becomes "a.b.", so only services in that package appear.
        			pkgPrefix = pathInfo.substring(1).replace('/', '.');
        		}
        		if(pkgPrefix.length() > 0){
        			pkgPrefix = pkgPrefix + ".";
        		}
        		// The WSDL includes the "ow" part unless the query has ow=false.
        		boolean exportOW = !query.contains("ow=false");
				String deployPath = StringX.isEmpty(wsDeployePath) ? 
						req.getRequestURL().toString() : wsDeployePath;
				List<ServiceMeta> myServerMetas = serverModel.getServiceMetas();
				
				String wsdl =  new WSDLGenerator(exportOW, deployPath, wsTargetNamespace, dateTypeEnabled).genWSDLXml(pkgPrefix, myServerMetas);
				// A null WSDL means no service matched the package filter.
				if(wsdl == null){
					resp.setContentType("text/html");
					resp.getWriter().write("No services for this url!(Url filter only works on package of service)");
				}else{
					resp.getWriter().write(wsdl);					
				}
			} catch (Exception e) {
				ARE.getLog(getClass()).error("生成wsdl失败", e);
			}
        }else if ("POST".equalsIgnoreCase(req.getMethod())){
        	ServletInputStream in = null;
    		ServletOutputStream out = null;
    		try{
    			in = req.getInputStream();
    			out = resp.getOutputStream();
    			
    			OSFContext context = serverModel.createOSFContext();
    			context.setClientAddress(req.getRemoteAddr());
    			context.setServerAddress(req.getLocalAddr());
    			// The path info is stored so the model can tell which URL path was called.
    			context.setAttribute("UrlPathInfo", pathInfo);
    			//设置额外参数
    			context.setObjectAttribute("httpServletRequest", req);
    			context.setObjectAttribute("httpServletResponse", resp);
    			
    			serverModel.service(in, out, context);
    		}catch(OutOfLoadException e){
    			resp.sendError(HttpServletResponse.SC_FORBIDDEN, "server is busy");
    			ARE.getLog(getClass()).error("超出流量控制，请求被拒绝...");
    		}finally{
    			Tools.tryClose(in);
    			Tools.tryClose(out);
    		}
        }else if ("GET".equalsIgnoreCase(req.getMethod())){
        	resp.setContentType("text/html");
        	resp.setCharacterEncoding(encoding);
        	String deployPath = StringX.isEmpty(getWsDeployePath()) ?
        			req.getRequestURL().toString() : getWsDeployePath();
        	String url = deployPath + "?wsdl";
        	resp.getWriter().write("Do you want to visit <a href=\"" + url + "\">" + url + "</a> ");
        }
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// Every init parameter is copied as-is into the model's Properties.
		super.init(config);
		ARE.getLog(getClass()).info(config.getServletName() + "【启动开始】-- WebServiceServlet...");
        Properties prop = new Properties();
        @SuppressWarnings("unchecked")
		Enumeration<String> e = config.getInitParameterNames();
        while(e.hasMoreElements()){
        	String name = e.nextElement();
        	prop.setProperty(name, config.getInitParameter(name));
        }
        // Overrides any init parameter named serverName with the servlet's own name.
        prop.setProperty("serverName", config.getServletName());
        try {
        	serverModel = new StringPayloadServerModel(prop);
			serverModel.setServer(this);
		} catch (OSFException e1) {
			ARE.getLog(getClass()).error(getClass().getName() + "启动报错", e1);
			throw new ServletException(getClass().getName() + "启动报错", e1);
		}
		
		/**
		 * 从wsDeployePath获取WSDL的地址，可选配，若未配置，则使用浏览器请求的URL地址
		 * 配置示例：<init-param><param-name>wsDeployePath</param-name><param-value>http://osf-host.example:8080/app/WebServiceServlet</param-value></init-param>
		 */
		wsDeployePath = config.getInitParameter("wsDeployePath");
		if(StringX.isEmpty(wsDeployePath)){
			ARE.getLog(getClass()).debug(config.getServletName() + " 没有配置参数：wsDeployePath，wsdl中的location取本机地址");
		}
		String tn = config.getInitParameter("wsTargetNamespace");
		if(!StringX.isEmpty(tn)){
			wsTargetNamespace = tn;
		}
		
		String enabled = config.getInitParameter("wsDateTypeEnabled");
		if(!StringX.isEmpty(enabled)){
			dateTypeEnabled = DataElement.valueOf(enabled).getBoolean();
		}
		
		// Runs after the namespace and date flag are read, so a default SoapPacker uses the
		// configured values; a packer the model already has is kept.
		if(serverModel.getPacker() == null){
			serverModel.setPacker(new SoapPacker(wsTargetNamespace, dateTypeEnabled));
		}
		
		ARE.getLog(getClass()).info(config.getServletName() + "【启动完毕】-- WebServiceServlet...");
	}
	
	@Override
	public void destroy() {
		// Releases the model before the container finishes tearing down the servlet.
		serverModel.destroy();
		super.destroy();
	}
	
	public String getWsDeployePath(){
		return wsDeployePath;
	}
}
