/*
 * Sends service messages to a remote endpoint by HTTP or HTTPS POST, with a new connection for
 * each call that is closed afterwards. callService fills in the client locale and a generated
 * request serial number, and may rewrite the URL from the service name or code. It then packs the
 * request, writes it through the inherited writeMessage, and unpacks the reply only on status 200.
 * A non-200 status or an exception inside the call becomes an error response rather than being
 * thrown. Every connection is built by openConnection, which creates one SSL context lazily and
 * caches it. upload and download share that setup, send their options as request headers, and
 * throw on failure.
 */
package com.velvora.osf.client;

import com.velvora.are.ARE;
import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.bm.SysHead;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.osf.tool.SSLConfig;
import com.velvora.osf.tool.Tools;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * 
 * 
 * 基于HTTP协议的OSF客户端调用实现。<br>
 * 每次HTTP请求将创建一次新的连接。
 *
 */
public class HttpClient extends AbstractClient implements URLCaller{

	/**
	 * Default endpoint for the one-argument callService, upload and download.
	 */
	private String url = null;
	
	/**
	 * Only takes effect when serviceId2Url is off, because callService checks serviceId2Url first.
	 */
	private boolean traceableUrl = false;
	
	private boolean serviceId2Url;
	
	private  String serviceId2UrlSuffix = ".serv";
	
	/**
	 * Built on the first HTTPS connection and reused by every later HTTPS call of this client;
	 * volatile makes the assignment visible to other threads.
	 */
	private volatile SSLContext sslContext;
	
	@Override
	public ServiceMessage<?> callService(ServiceMessage<?> request) {
		return callService(getUrl(), request);
	}

	@Override
	public ServiceMessage<?> callService(String url, ServiceMessage<?> request) {

		//报文打包器
	    StringPayloadPacker packer = getMessagePacker();
		// A locale already on the request wins over the client default.
		if(StringX.isEmpty(request.getSysHead().getClientLocale())){
			request.getSysHead().setClientLocale(getLocale());
		}
		HttpURLConnection conn = null;
		ServiceMessage<?> response = null;
		// Handlers see the live connection through the "httpURLConnection" attribute set below.
		OSFClientContext context = new OSFClientContext(this);
		OutputStream out = null;
		InputStream in = null;
		try {
			// Must run before the URL rewrite, since appendUrlId reads the serial number.
			handlerRequestId(request);
			
			if(isServiceId2Url()){
				SysHead sysHead = request.getSysHead();
				String serviceCodeOrName = sysHead.getServiceName();
				if(serviceCodeOrName == null) {
					serviceCodeOrName = sysHead.getServiceCode();
				}
				
				if (!url.endsWith("/")) {
					url += "/";
				}
				url += serviceCodeOrName.replace(".", "/") + serviceId2UrlSuffix;
				ARE.getLog(getClass()).info("osfclient.url = " + url);
				
				//提交之前清空掉serviceCode和serviceName
				sysHead.setServiceCode(null);
				// The code and name are cleared before openConnection reads them, so neither goes
				// out as a header and the server resolves the service from the URL path.
				request.getSysHead().setServiceName(null);
			}else if(traceableUrl) {
				url = appendUrlId(request, url);
			}

			//创建新的http链接
			conn = openConnection(url, null, request.getSysHead());
			// Matches the one-connection-per-call design by asking the server not to keep the
			// socket alive.
			conn.setRequestProperty("Connection", "close");
			context.setObjectAttribute("httpURLConnection", conn);

			// Handlers run before packing, so changes they make to the request are still sent.
			fireBeforeCall(request, context);
			
			//报文打包				
 			String message = packer.pack(request);
			//写到远程服务器
			out = conn.getOutputStream();
			super.writeMessage(message, out, context);
			out.flush();
			Tools.tryClose(out);
			// Nulled so the finally block does not close the stream again; the body must be
			// complete before the response code is read.
			out = null;
			
			//读取返回值
			if (conn.getResponseCode() == 200) { //连接返回正常
				in = conn.getInputStream();
				String strResponse = super.readMessage(in, context);
	 			
	 			//解析返回的报文
	 			response = packer.unpack(strResponse);
	 			// After-return handlers run only on the 200 path, not for error responses.
	 			fireAfterReturn(request, response, context);
			}else{
				//远程调用的错误代码不为200，包装错误信息
				ARE.getLog(getClass()).error("客户端收到服务端的错误代码：" + conn.getResponseCode() + "(" + conn.getResponseMessage() + ")");
				// The error response carries the HTTP status and reason phrase instead of an
				// unpacked reply.
				response = createResponseMessage(conn.getResponseCode(), conn.getResponseMessage());
			}
		} catch (Exception e) {
			//记录错误日志
			ARE.getLog(getClass()).error("connect to " + url + " error", e);
			//Call异常，包装请求异常信息
			response = createResponseMessage("OSFS2000",e.getMessage());
 		}finally{
 			//关闭连接和数据流
 			Tools.tryClose(out);
 			Tools.tryClose(in);
			if(conn!=null)conn.disconnect();
		}
		return response;
	}
	
	/**
	 * Only fills a missing serial: "reqid_", a timestamp in the pattern yyyy-MM-dd_HH_mm_ss_SSS_,
	 * then the 32 hex digits of a random UUID without hyphens.
	 */
	private void handlerRequestId(ServiceMessage<?> request) throws UnsupportedEncodingException {
		String requestSerialNo = null;
		if(request.getAppHead().getRequestSerialNo() == null) {
			requestSerialNo = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS_").format(new Date());
			requestSerialNo +=  UUID.randomUUID().toString().replaceAll("-", "");
			requestSerialNo = "reqid_" + requestSerialNo;
			request.getAppHead().setRequestSerialNo(requestSerialNo);
		}
	}

	private String appendUrlId(ServiceMessage<?> request, String url) throws UnsupportedEncodingException {
		String requestSerialNo = request.getAppHead().getRequestSerialNo();
		SysHead sysHead = request.getSysHead();
		String serviceCodeOrName = sysHead.getServiceName();
		if(serviceCodeOrName == null) {
			serviceCodeOrName = sysHead.getServiceCode();
		}
		if (!url.endsWith("/")) {
			url += "/";
		}
		url += URLEncoder.encode(serviceCodeOrName, "utf-8") + "/";
		url += URLEncoder.encode(requestSerialNo, "utf-8");
		
		return url;
	}
	
	/**
	 * 根据目标URL和服务代码或名称创建http connection
	 * @param url 调用的url
	 * @param serviceCodeOrName 服务别名
	 * @param sysHead 请求的系统头
	 * @return HttpURLConnection
	 * @throws Exception 
	 */
	private HttpURLConnection openConnection(String url,  String serviceCodeOrName, SysHead sysHead) throws Exception {
		// Content-Type joins format and encoding, so "json" and "UTF-8" give "application/json;
		// charset=UTF-8".
		HttpURLConnection conn = openConnection(url);
		//允许传出
		conn.setDoOutput(true);
		//允许传入
		conn.setDoInput(true);
		conn.setRequestProperty("Content-Type", "application/"+getMessageFormat() + "; charset=" +getMessageEncoding());
		
		if(sysHead != null) {
			// callService passes null here, so the service id on the header is reset to null.
			sysHead.setServiceId(serviceCodeOrName);
			if(!StringX.isEmpty(sysHead.getServiceCode())) {
				conn.setRequestProperty("serviceCode", sysHead.getServiceCode());
			}
			if (!StringX.isEmpty(sysHead.getServiceName())) {
				conn.setRequestProperty("serviceName", sysHead.getServiceName());
			}
		} else if(serviceCodeOrName != null) {
			// Without a system head, the single value is sent as both serviceCode and serviceName.
			conn.setRequestProperty("serviceCode", serviceCodeOrName);
			conn.setRequestProperty("serviceName", serviceCodeOrName);
		}
		return conn;
	}

	/**
	 * 根据目标URL创建http connection
	 * @param url 调用的url
	 * @return HttpURLConnection
	 * @throws Exception 
	 */
	private HttpURLConnection openConnection(String url)  throws Exception {
		HttpURLConnection conn;
		URL serviceUrl = new URL(url);
		
		if("https".equals(serviceUrl.getProtocol())){
			if(sslContext == null){
				
				//根据客户端配置创建SSL上下文
				boolean hasSSLConfig = getConfig().containsKey("keyStoreType") || getConfig().containsKey("trustStoreType");
				if(hasSSLConfig){
					SSLConfig sslConfig = new SSLConfig();
					ObjectX.setProperties(sslConfig, getConfig(), false);
					sslContext = sslConfig.getSSLContext();
				}else{
					SSLContext context = null;
					try {
						// Null key and trust managers make JSSE use its default key and trust
						// material; any failure is rethrown as IOException.
						context = SSLContext.getInstance("SSL", "SunJSSE");
						//使用默认的信任库校验服务端证书
						context.init(null, null, new SecureRandom());  
					} catch (Exception e) {
						throw new IOException("Create ssl context error!",e);
					}
					
					sslContext = context;
				}
			}
			HttpsURLConnection sconn = (HttpsURLConnection) serviceUrl.openConnection();  
			conn = sconn;
			// If SSLConfig produced no context, the connection keeps the platform default socket
			// factory.
			if(sslContext != null){                                                              
				sconn.setSSLSocketFactory(sslContext.getSocketFactory());
			}                                    
		}else{
			//创建http链接
			conn = (HttpURLConnection) serviceUrl.openConnection();
		}
		// Every request from this class is a POST, downloads included.
		conn.setRequestMethod("POST");
		//设置链接超时
		conn.setConnectTimeout(getConnectionTimeout());
		//设置读取超时
		conn.setReadTimeout(getReadTimeout());
		return conn;
	}

	protected String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/********************************************************************************************************************************
	 * 上传下载
	 */
	@Override
	public void upload(InputStream in, String filePath, Properties prop) throws Exception {
		upload(getUrl(), in, filePath, prop);
		
	}
	
	/**
	 * Sends a multipart body with one file part. bufferSize (default 10240, must parse as an int)
	 * and createFolder (default "true") are written back into prop, which mutates the caller's
	 * Properties, and then every entry is sent as a header.
	 */
	protected void upload(String url, InputStream in, String filePath, Properties prop) throws Exception {
		HttpURLConnection conn = null;
		OutputStream out = null;

		try {
			conn = openConnection(url);
			//define special OSFAction for upload
			conn.setRequestProperty("OSFAction", "upload");

			conn.setDoOutput(true);
			
			if(prop == null){
				prop = new Properties();
			}
			int size = Integer.parseInt(prop.getProperty("bufferSize","10240"));
			String createFolder = prop.getProperty("createFolder","true");
			
			prop.put("bufferSize",size+"");
			prop.put("createFolder",createFolder);
			
			//set special header
			for(Map.Entry<Object ,Object> e : prop.entrySet()) {
				conn.setRequestProperty(e.getKey().toString(), e.getValue().toString());
			}
			
			final String boundary = "----WebKitFormBoundarygyepyTZI6K3GFiGL";
			String contentType = "multipart/form-data; boundary=" + boundary;
			conn.setRequestProperty("Content-Type", contentType);

			out = conn.getOutputStream();
			//write file
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
			writer.write("--" + boundary + "\r\n");
			writer.write("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ filePath + "\"\r\n");
			writer.write("Content-Type: application/octet-stream\r\n\r\n");
			// Flushing the writer here puts the part headers on the stream before the raw bytes
			// written straight to out.
			writer.flush();
			byte[] buffer = new byte[size];
			int len = -1;
			// Copies until end of stream; the input stream is left open for the caller.
			while((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				out.flush();
			}
			writer.write("\r\n");

			writer.write("--" + boundary + "--\r\n");
			writer.flush();

			// Reading the status completes the request; anything but 200 becomes an IOException
			// with code and message.
			if (conn.getResponseCode() != 200) {
				throw new IOException(conn.getResponseCode() + ":"
						+ conn.getResponseMessage());
			}
		} catch(IOException e) {
			throw e;
		} finally {
			Tools.tryClose(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	

	/**
	 * 下载
	 * @param filePath:目标机器的文件路径
	 * @param dest:本机的输出流
	 * @param prop:随请求头发送的属性
	 * @throws Exception 
	 */
	@Override
	public void download(String filePath, OutputStream dest, Properties prop) throws Exception {
		download(getUrl(), filePath, dest, prop);
		
	}
	
	/**
	 * The server gets the file path and buffer size as headers, and the body is copied into dest,
	 * which is flushed but not closed.
	 */
	protected void download(String url, String filePath, OutputStream dest, Properties prop) throws Exception {
		HttpURLConnection conn = null;

		try {
			conn = openConnection(url);
			conn.setDoInput(true);
			conn.setConnectTimeout(getConnectionTimeout());
			conn.setRequestProperty("OSFAction", "download");

			if(prop == null){
				prop = new Properties();
			}
			int size = Integer.parseInt(prop.getProperty("bufferSize","10240"));
			prop.put("bufferSize",size+"");
			prop.put("filePath", filePath);
			
			//set special header
			for(Map.Entry<Object ,Object> e : prop.entrySet()) {
				conn.setRequestProperty(e.getKey().toString(), e.getValue().toString());
			}
			
			if (conn.getResponseCode() != 200) {
				throw new IOException(conn.getResponseCode() + ":"
						+ conn.getResponseMessage());
			}else{
				InputStream in = (InputStream)conn.getContent();
				byte[] buffer = new byte[size];
				int len = -1;
				while((len = in.read(buffer)) != -1) {
					dest.write(buffer, 0, len);
					dest.flush();
				}
			}
		} catch(IOException e) {
			throw e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public boolean isTraceableUrl() {
		return traceableUrl;
	}

	public void setTraceableUrl(boolean traceableUrl) {
		this.traceableUrl = traceableUrl;
	}

	public boolean isServiceId2Url() {
		return serviceId2Url;
	}

	/**
	 * Only "true", in any letter case, turns the mode on; null or any other text turns it off.
	 */
	public void setServiceId2Url(String serviceId2Url) {
		this.serviceId2Url = "true".equalsIgnoreCase(serviceId2Url);
	}

	public String getServiceId2UrlSuffix() {
		return serviceId2UrlSuffix;
	}

	public void setServiceId2UrlSuffix(String serviceId2UrlSuffix) {
		this.serviceId2UrlSuffix = serviceId2UrlSuffix;
	}
}
