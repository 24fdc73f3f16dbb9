package com.velvora.osf.client;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.OperationContext;
import com.velvora.osf.transporter.Transporter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * 
 * OSF客户端调用接口
 *
 */
public  interface OSFClient {
	
	/**
	 * 客户端名称：用于唯一标识客户端
	 * @return String 本客户端的名称
	 */
	String getClientName();

	/**
	 * 客户端消息编码：设置本客户端调用时使用的消息编码，应与服务端的编码一致
	 * @return String 客户端消息编码：用于需要对消息进行编码的场合
	 */	
	String getMessageEncoding();

	/**
	 * 时间格式化模式：用于定义系统处理时间类型数据时的格式，格式须保持和服务端一致
	 * @return String 日期型格式化字符串
	 */
	String getDateFormat();
	
	/**
	 * 标准OK代码：用于客户端配置服务返回标准的成功代码，和服务端逻辑保持一致
	 * @return String 标准OK代码
	 */
	String getOkMessageCode();

	/**
	 * 同步服务调用：提交服务调用请求，阻塞返回服务结果
	 * @param request ServiceMessage标准化OSF请求对象
	 * @return ServiceMessage 调用结果
	 */
	ServiceMessage<?> callService(ServiceMessage<?> request);
	
	/**
	 * 同步服务调用：提交服务调用请求，阻塞返回服务结果，可以支持自定义的调用上下文
	 * @param request ServiceMessage 标准化OSF请求对象
	 * @param context OperationContext 调用上下文数据，可以根据需要自定义拓展数据
	 * @return ServiceMessage 调用结果
	 */
	ServiceMessage<?> callService(ServiceMessage<?> request, OperationContext context);

	/**
	 * 异步服务调用：提交服务调用请求，立即返回。当服务调用完成后，再调用回调函数处理
	 * @param request ServiceMessage 标准化OSF请求对象
	 * @param callback OSFCallback 异步服务调用所需的回调函数，用于集成服务返回的结果
	 */
	void asynCallService(ServiceMessage<?> request, OSFCallback callback);

	/**
	 * 异步服务调用：提交服务调用请求，立即返回。当服务调用完成后，再调用回调函数处理。
	 * @param request ServiceMessage 标准化OSF请求对象
	 * @param context OperationContext 调用上下文数据，可以根据需要自定义拓展数据
	 * @param callback OSFCallback 异步服务调用所需的回调函数，用于集成服务返回的结果
	 */
	void asynCallService(ServiceMessage<?> request, OperationContext context, OSFCallback callback);
	
	/**
	 * OSF连接参数：用于设置特定连接所需要的参数
	 * @return Properties客户端连接的特定参数配置
	 */
	Properties getConfig();
	
	/**
	 * 请求打包器：用于负责请求报文的打包和解包操作，以便提交服务调用。
	 * @return StringPayloadPacker 报文打包器，如JSONPacker
	 */
	StringPayloadPacker getMessagePacker();

	/**
	 * 创建请求报文：用于构造OSF标准请求报文，以便于将请求信息封装到ServiceMessage对象中
	 * @param serviceName 服务名称
	 * @param body 请求体
	 * @return ServiceMessage
	 */
	<T> ServiceMessage<T> createRequestMessage(String serviceName, T body);
	
	/**
	 * 上传文件：将文件流上传到服务端的相应地址。
	 * @param in java.io.InputStream 待上传的文件流，必须是可操作的输入流
	 * @param filePath 文件保存到服务端的相对路径
	 * @param prop 在服务端保存文件时的一些相关配置。
	 * @throws Exception 
	 */
	void upload(InputStream in, String filePath, Properties prop) throws Exception;
	
	/**
	 * 下载文件：从服务端下载文件并写入到输出流中。
	 * @param filePath 文件保存到服务端的相对路径
	 * @param dest java.io.OutputStream 供写入文件内容的输出流。
	 * @param prop 下载文件时的一些相关配置。
	 * @throws Exception 
	 */
	void download(String filePath, OutputStream dest, Properties prop) throws Exception;
	
	/**
	 * 获取调用处理器：OSF客户端可能存有一些调用处理器，当请求提交、服务返回等事件发生时进行处理。
	 * @return List<ClientHandler> 调用处理器的列表。
	 */
	List<ClientHandler> getHandlers();

	/**
	 * 获取命名的传输器：用于获取一个传输器进行特定的传输操作。
	 * @param name 传输器的名称
	 * @return Transporter 
	 */
	Transporter getNamedTransporter(String name);

	/**
	 * 释放本客户端的资源
	 */
	void close();
	
	/**
	 * 获取特定的OSF客户端实例
	 * @param clientName 客户端名称
	 * @return OSFClient OSF客户端接口实例
	 */
	static OSFClient getClient(String clientName) {
		// Lookup by name goes through OSFClientManager. Whether an instance is shared or created
		// per call, and what happens for an unknown name, are decided there.
		return OSFClientManager.getManager().getClient(clientName);
	}
	
	/**
	 * 获取默认的OSF客户端实例
	 * @return OSFClient OSF客户端接口实例
	 */
	static OSFClient getDefaultClient() {
		// Same lookup as getClient, but for the default client the manager holds.
		return OSFClientManager.getManager().getDefaultClient();
	}
}
