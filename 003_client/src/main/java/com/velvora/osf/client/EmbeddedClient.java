/*
 * Executes service calls inside the same process instead of over a transport. The first call
 * builds a ServerModel and later calls reuse it. Each call then looks up the service's meta,
 * copies the operation context into an OSFContext and the request head, and runs the request
 * through executeEmbedded. The model comes from a properties resource, from a server already
 * running locally or declared in osf.xml under embeddedServer, or from empty properties with a
 * random name. Errors are logged and returned as a response with code 99 instead of thrown.
 */
package com.velvora.osf.client;

import com.velvora.are.ARE;
import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.OperationContext;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.server.ServerModel;
import com.velvora.osf.tool.ResourceLoader;
import com.velvora.osf.tool.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Random;

public class EmbeddedClient extends AbstractClient{
	
 	/**
 	 * Resource path of a properties file. When set, it takes precedence over embeddedServer.
 	 */
 	private String embeddedServerConfig;

 	/**
     * 加载配置文件时的参考class
     */
    private Class<?> class4ConfigPath;
	
	/**
	 * 直接使用osf.xml中配置的serverName
	 * 针对生产环境中直接使用osf.xml中存在的配置，而不用再另外配置的情形
	 */
    private String embeddedServer;
    
	/**
	 * volatile so that the double-checked creation in callService publishes a fully built model.
	 */
	private volatile ServerModel serverModel ;

	public EmbeddedClient(){
	}
	
	public EmbeddedClient(Class<?> class4ConfigPath){
		this.class4ConfigPath = class4ConfigPath;
	}

	public void upload(InputStream in,String filePath,Properties uploadProp) throws IOException{
		throw new RuntimeException("未实现");
	}


	public void download(String filePath,OutputStream dest,Properties downloadProp) throws IOException{
		throw new RuntimeException("未实现");
	}

	

	/**
	 * 客户端，服务端模型中，发送，接收都不管
	 *
	 */
	private final class EmbbedServerModel extends ServerModel{

		private EmbbedServerModel(Properties config) throws OSFException{
			super(config);
		}

		@Override
		protected void send(OsfServiceMessage<?> response,OutputStream out,OSFContext context) throws OSFException{
			//ignore
		}

		@Override
		protected OsfServiceMessage<?> receive(InputStream in,OSFContext context) throws OSFException{
			return null;
		}
	}

	@Override
	public ServiceMessage<?> callService(ServiceMessage<?> request){
		// Falls back to a default context when none is current, so calls made through this method
		// always pass a non-null context.
		OperationContext operationContext = OperationContext.getContext().orElseGet(OperationContext::createDefault);
		return this.callService(request,operationContext);
	}

	@SuppressWarnings({"unchecked"})
	@Override
	public ServiceMessage<?> callService(final ServiceMessage<?> request,final OperationContext operationContext){

		ServiceMessage<?> response=null;
		InputStream in = null;
		try{
			if (serverModel == null) {
				synchronized (this) {
					if (serverModel == null) {
						Properties p = new Properties();
						if(!StringX.isEmpty(embeddedServerConfig)){
							in = ResourceLoader.getAsStream(embeddedServerConfig, class4ConfigPath);
							if(in != null) {
								p.load(in);
							} else {
								ARE.getLog(this.getClass()).error("没有找到内嵌embeddedServerConfig："+embeddedServerConfig);
							}
							// A missing resource is only logged, and the model is then built from
							// empty properties.
							serverModel = this.new EmbbedServerModel(p);
						}
						//直接使用osf.xml中已经配置好的serverName
						else if(!StringX.isEmpty(embeddedServer)) {
							// A server already running locally under that name is reused. Only
							// when none exists is its osf.xml configuration wrapped in a new
							// embedded model.
							serverModel = ServerModel.getLocalServer(embeddedServer);
							if(serverModel == null) {
								Properties cfg = OSFManager.getOSFConfig().getServerModel(embeddedServer);
								if(cfg == null) {
									throw new Exception("no this embeddedServer :" + ("["+embeddedServer+"]")+", please check osf.xml");
								} else {
									serverModel = this.new EmbbedServerModel(cfg);
								}
							}
						}
						else{
							if(!p.contains("serverName")){
								// The random int can be negative, giving a name such as
								// EmbbedServer-42 with a minus sign before the digits.
								p.setProperty("serverName", "EmbbedServer"+new Random().nextInt());
							}
							serverModel = this.new EmbbedServerModel(p);
						}
					}
				}
			}
			final String serviceCode = request.getSysHead().getServiceCode();
			final String serviceName = request.getSysHead().getServiceName();
			// The service code is tried first, then the name. If both fail, the exception ends in
			// the code 99 response.
			ServiceMeta meta = ServiceManager.getServiceMeta(serviceCode);
			if(meta == null)
				meta = ServiceManager.getServiceMeta(serviceName);
			
			if(meta == null)
				throw new Exception("no this  servicecode or servicename: "+serviceCode+" - "+serviceName);
			
			OSFContext context = serverModel.createOSFContext();
			// Only when a context is given are the user, org, locale and operation id written into
			// the head, taken from the OSFContext after copying.
			if(operationContext != null){
				Tools.copyProperties(context,operationContext);
				request.getSysHead().setUserId(context.getUserId());
				request.getSysHead().setOrgId(context.getOrgId());
				request.getSysHead().setClientLocale(context.getUserLocale());
				request.getSysHead().setOperationId(context.getOperationId());
			}
			
			OsfServiceMessage<?> serverResult = serverModel.executeEmbedded(request,context,meta);
			response =serverResult.toClientServiceMessage();
		}catch(Exception ex){
			ARE.getLog(this.getClass()).error("OSF内置Client执行错误",ex);
			// The error response has a null body, response code 99 and the exception's message.
			response =new ServiceMessage<Object>((Json) null);
			response.getSysHead().setResponseCode("99");
			response.getSysHead().setResponseMessage(ex.getMessage());
		}finally{
			if(in != null) Tools.tryClose(in);
		}
		return response;
	}
	
	public String getEmbeddedServerConfig(){
		return embeddedServerConfig;
	}

	public void setEmbeddedServerConfig(String embeddedServerConfig){
		this.embeddedServerConfig = embeddedServerConfig;
	}

	public Class<?> getClass4ConfigPath(){
		return class4ConfigPath;
	}

	public void setClass4ConfigPath(Class<?> class4ConfigPath){
		this.class4ConfigPath = class4ConfigPath;
	}

	public String getEmbeddedServer(){
		return embeddedServer;
	}

	public void setEmbeddedServer(String embeddedServer){
		this.embeddedServer = embeddedServer;
	}
}
