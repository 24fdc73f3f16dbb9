/*
 * Provides the shared base for OSF clients: it holds the settings (message format, encoding,
 * timeouts, packer, byte coder, handler list, named transporters) and builds request and response
 * messages. Outgoing text goes through writeMessage, which logs it, encodes it with the configured
 * charset, passes it through each handler's doBeforeSend and then writes it with the byte coder.
 * readMessage reverses this: the coder decodes, each handler's doAfterReceive runs, and the bytes
 * become a string again. callService with an OperationContext copies user, organisation, locale
 * and operation ids into the SysHead, then delegates to the single-argument callService. The
 * handler list, packer and coder are instance state shared by every call, including calls run on
 * threads started by asynCallService.
 */
package com.velvora.osf.client;

import com.velvora.are.ARE;
import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.bm.SysHead;
import com.velvora.are.lang.OperationContext;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.osf.tool.ResourceLoader;
import com.velvora.osf.tool.Tools;
import com.velvora.osf.transporter.Transporter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * OSF客户端抽象类，主要实现了客户端编解码框架和类构件化实现。抽象类实现了callService主要方法，不同的OSF客户端只需要实现用什么方法可以与电文打包解包后的String与服务端进行交互即可。
 * 
 * @see OSFClient
 */
public abstract class AbstractClient implements OSFClient{
	/**
	 * 默认的消息格式
	 */
	public static final String MESSAGE_FORMAT_JOSN = "json";
	private String clientName;
	private String messageFormat = MESSAGE_FORMAT_JOSN;
	private String encoding = "utf-8";
	private String dateFormat="yyyy-MM-dd HH:mm:ss";
	private String locale = "zh_CN";
	private String okMessageCode = "0";
	/**
	 * The defaults are 10000 and 900000 (15*60*1000). The string setters parse with
	 * Integer.parseInt, so a non-numeric value throws NumberFormatException and keeps the old
	 * value.
	 */
	private int connectionTimeout=10000,readTimeout=15*60*1000;
	/**
	 * Keyed by Transporter.getName(); a later entry with a duplicate name replaces the earlier
	 * one.
	 */
	private Map<String,Transporter> namedTransporters = new HashMap<String, Transporter>();
	/**
	 * Created lazily by getMessagePacker, either from packerClass or as a JSONPacker.
	 */
	private StringPayloadPacker messagePacker=null;
	private String packerClass;
	private Properties config;
	private List<ClientHandler> handlers = new ArrayList<ClientHandler>();
	private String handlerClasses;
	/**
	 * Replaced by setCoderClass or setDecoder; readMessage and writeMessage always use the current
	 * value.
	 */
	private ClientByteDecoder byteCoder = new DefaultDecoder();
	private String coderClass;
	/**
	 * Number of characters of a message shown in debug logs before it is truncated.
	 */
	private int maxMessageLog=100000;
	/**
	 * 默认的消息编解码实现，不对字节数组做任何变换。
	 */
	public static class DefaultDecoder implements ClientByteDecoder{
		@Override
		public byte[] decode(InputStream in, OSFClientContext context) throws Exception {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int c=-1;
			// Loops until read returns -1, so decode blocks until the peer closes the stream. A
			// zero-length read just loops again.
			while((c=in.read(buff))>=0){
				baos.write(buff, 0, c);
			}
			return baos.toByteArray();
		}
		@Override
		public void encode(byte[] payload, OutputStream out, OSFClientContext context) throws Exception {
			// Writes the bytes unchanged and flushes so they are not held in a buffered stream.
			out.write(payload);
			out.flush();
		}
	}
	
	public void setMessageFormat(String format){
		// A null or empty format keeps the previous format.
		if(StringX.isEmpty(format)) return;
		this.messageFormat=format;
	}
	
	/**
	 * 设置配置文件中，服务端连接的地址信息，用来设置各个namedtransportet
	 * @param namedTransportersConfig
	 * @throws Exception
	 * @see #getNamedTransporter(String)
	 */
	public void setNamedTransportersConfig(String namedTransportersConfig) throws Exception{
		InputStream in = null;
		try{
			// A blank path leaves the current map untouched. A non-blank path clears the map
			// first, so a failure after the clear leaves only the entries added before it.
			if(!StringX.isSpace(namedTransportersConfig) ){
				namedTransporters.clear();
				in = ResourceLoader.getAsStream(namedTransportersConfig);
				List<Transporter> list = Tools.buildListFromXml(in);
				for(Transporter t:list){
					namedTransporters.put(t.getName(), t);
				}
				ARE.getLog(this.getClass()).info("加载namedTransporters完成："+this.namedTransporters.keySet());
			}
		}catch(Throwable e){
			ARE.getLog(this.getClass()).error("osf客户端加载namedTransportersConfig:" + namedTransportersConfig, e);
			// Any Throwable, Errors included, is logged and rethrown as a checked Exception that
			// keeps the original as its cause.
			throw new Exception("osf客户端加载namedTransportersConfig:" + namedTransportersConfig,e);
		}finally{
			Tools.tryClose(in);
		}		
	}
	
	/**
	 * 获取配置文件指定的NamedTransporter
	 * @param name 配置的名称
	 * @return 配置好的传输方式
	 */
	@Override
	public Transporter getNamedTransporter(String name){
		return this.namedTransporters.get(name);
	}
	
	public String getMessageFormat() {
		return messageFormat;
	}
	
	public void setMessageEncoding(String encoding) {
		this.encoding = encoding;
	}
	@Override
	public String getMessageEncoding() {
		return encoding;
	}
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> ServiceMessage<T> createRequestMessage(String serviceCodeOrName,T body) {
		ServiceMessage<T> sm = new ServiceMessage();
		sm.getSysHead().setServiceId(serviceCodeOrName);
		// A Json body is stored both as the body and as the body object. Any other type is stored
		// only as the body object, and getBody() is called, its return value discarded.
		if(body instanceof Json){
			sm.setBody((Json)body);
			sm.setBodyObject(body);
		}else{
			sm.setBodyObject(body);
			sm.getBody();
		}
		return sm;
	}
	@SuppressWarnings("unchecked")
	@Override
	public StringPayloadPacker getMessagePacker() {
		// If creation from packerClass fails, the error is logged and null is returned.
		// messagePacker stays null, so the next call tries again.
		if(this.messagePacker==null){
			if(!StringX.isEmpty(this.packerClass)){
				try {
					this.messagePacker=(StringPayloadPacker)getInstanceUsingClientConstructor(this.packerClass);
				} catch (Exception e) {
					ARE.getLog(this.getClass()).error(e);
					return null;
				} 				
			}else{
				this.messagePacker=new JSONPacker(this);
			}
		}
		return this.messagePacker;
	}

	public ServiceMessage<?> createResponseMessage(int responseCode, String message) {
		// The int becomes its decimal string, so 0 gives "0", which equals the default
		// okMessageCode.
		return createResponseMessage(String.valueOf(responseCode), message);
	}
	
	public ServiceMessage<?> createResponseMessage(String responseCode, String message) {
		ServiceMessage<?> m = new ServiceMessage();
		m.getSysHead().setResponseCode(responseCode);
		m.getSysHead().setResponseMessage(message);
		// The response time is the moment the message is created, not when it is sent.
		m.getSysHead().setResponseTime(new Date());
		return m;
	}

	public void addHandler(ClientHandler handler) {
		this.handlers.add(handler);
	}
	public void removeHandler(ClientHandler handler) {
		this.handlers.remove(handler);
	}
	public void clearHandlers() {
		this.handlers.clear();
	}
	public byte[] fireHandleRequests(byte[] payload,OSFClientContext context) throws Exception{
		// Handlers run in list order, and each receives the previous handler's output. An
		// exception stops the chain and propagates to the caller.
		for(ClientHandler h:this.handlers){
			payload=h.doBeforeSend(payload, context);
		}
		return payload;
	}
	public byte[] fireHandleResponses(byte[] payload,OSFClientContext context) throws Exception{
		// Responses pass through the handlers in the same order as requests, not in reverse.
		for(ClientHandler h:this.handlers){
			payload=h.doAfterReceive(payload, context);
		}
		return payload;
	}
	
	public void fireBeforeCall(ServiceMessage<?> request,OSFClientContext context) throws Exception{
		for(ClientHandler l:this.handlers){
			l.doBeforeCall(request,context);
		}
	}
	public void fireAfterReturn(ServiceMessage<?> request, ServiceMessage<?> response,OSFClientContext context) throws Exception{
		for(ClientHandler l:this.handlers){
			l.doAfterReturn(request, response,context);
		}
	}
	
	/**
	 * 从输入流读取应答，经解码和处理器处理后按消息编码转换为字符串
	 * 
	 * @param in	输入流
	 * @param context	osf全局上下文
	 * @return	应答消息
	 * @throws Exception 解码或处理器异常
	 */
	protected String readMessage(InputStream in,OSFClientContext context) throws Exception{
		byte[] payload=byteCoder.decode(in,context);
		payload=fireHandleResponses(payload,context);
		// The string is built after the handlers have run, so handlers see the raw decoded bytes.
		String message = new String(payload,encoding);
		String logStr = message;
		// Truncation affects only the log. With the default 100000 and a 250000-character message,
		// the first 100000 characters plus a marker are logged, and the full message is still
		// returned.
		if(message.length()>this.maxMessageLog){
			logStr = message.substring(0, this.maxMessageLog)+"【仅显示"+this.maxMessageLog+"长度】";
		}
		ARE.getLog(this.getClass()).debug("OSF客户端_收到：\n" + logStr + "\n");
		return message;
	}
	protected void writeMessage(String message,OutputStream out,OSFClientContext context) throws Exception{
		String logStr = message;
		if(message.length()>this.maxMessageLog){
			logStr = message.substring(0, this.maxMessageLog)+"【仅显示"+this.maxMessageLog+"长度】";
		}
		ARE.getLog(this.getClass()).debug("OSF客户端_发送：\n" + logStr + "\n");
		// Logging happens before the handlers run, so the send log shows the text before any
		// handler changes it.
		byte[] payload=message.getBytes(encoding);
		payload=fireHandleRequests(payload,context);
		byteCoder.encode(payload, out,context);
	}
	
	@Override
	public void close(){
		// Closes each named transporter but leaves them in the map.
		for(Transporter t:this.namedTransporters.values()){
			t.close();
		}
	}
	@Override
	public String getDateFormat() {
		return this.dateFormat;
	}
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	@Override
	public ServiceMessage<?> callService(ServiceMessage<?> request,OperationContext context) {
		if(context==null){
			// With no context given, the thread's current context is used, or a default one if
			// none is bound.
			context=OperationContext.getContext().orElseGet(OperationContext::createDefault);
		}
		if(context!=null){
			request.getSysHead().setUserId(context.getUserId());
			request.getSysHead().setOrgId(context.getOrgId());
			request.getSysHead().setClientLocale(context.getUserLocale());
			request.getSysHead().setOperationId(context.getOperationId());
		}
		return callService(request);
	}
	public String getPackerClass() {
		return packerClass;
	}
	public void setPackerClass(String packerClass) {
		this.packerClass = packerClass;
	}
	
	
	@Override
	public void asynCallService(ServiceMessage<?> request, OSFCallback callback) {
		this.asynCallService(request, null, callback);
	}
	@Override
	public void asynCallService(ServiceMessage<?> request, OperationContext context,OSFCallback callback) {
		// The mode is set on the caller's request object before the thread starts.
		request.getSysHead().setServiceMode(SysHead.SERVICE_MODE_ASYNC);
		// This context is built on the calling thread and is only handed to the callback.
		OSFClientContext osfContext=new OSFClientContext(this);
		// Each asynchronous call starts a new thread. The callback receives whatever callService
		// returns, and an exception in either one ends that thread.
		Thread t=new Thread(){
			@Override
			public void run() {
				ServiceMessage<?> resp=callService(request,context);
				callback.callback(resp,osfContext);				
			}
		};
		t.start();
	}
	
	@Override
	public String getOkMessageCode() {
		return this.okMessageCode;
	}
	public void setOkMessageCode(String okMessageCode) {
		this.okMessageCode = okMessageCode;
	}
	@Override
	public Properties getConfig() {
		return config;
	}
	public void setConfig(Properties config) {
		this.config = config;
	}
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = Integer.parseInt(connectionTimeout);
	}
	public int getReadTimeout() {
		return readTimeout;
	}
	public void setReadTimeout(String readTimeout) {
		this.readTimeout = Integer.parseInt(readTimeout);
	}
	@Override
	public String getClientName() {
		return clientName;
	}
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	protected ClientByteDecoder getDecoder(){
		return this.byteCoder;
	}
	protected void setDecoder(ClientByteDecoder decoder){
		this.byteCoder=decoder;
	}
	public String getCoderClass() {
		return coderClass;
	}
	public void setCoderClass(String coderClass) throws Exception {
		try {
			if(!StringX.isEmpty(coderClass)){
				// The coder is built through the client-aware constructor lookup. An empty name
				// keeps the current coder but still records the empty name.
				this.byteCoder=(ClientByteDecoder)getInstanceUsingClientConstructor(coderClass);
			}
			this.coderClass=coderClass;
		} catch (Exception e) {
			ARE.getLog(this.getClass()).error("osf客户端setCoderClass:" + coderClass, e);
			throw e;
		}		
	}
	protected Object getInstanceUsingClientConstructor(String className) throws Exception{
		return Tools.tryGetInstance(className, OSFClient.class, this);		
	}
	public int getMaxMessageLog() {
		return maxMessageLog;
	}
	public void setMaxMessageLog(String maxMessageLog) {
		this.maxMessageLog = Integer.parseInt(maxMessageLog);
	}
	public String getHandlerClasses() {
		return handlerClasses;
	}
	@Override
	public List<ClientHandler> getHandlers() {
		// Returns the live list, so a caller's changes alter the handler chain used by later
		// calls.
		return this.handlers;
	}
	public void setHandlerClasses(String handlerClasses) throws Exception {
		try {
			this.handlerClasses=handlerClasses;
			// Clearing first also drops handlers added through addHandler. A failure partway
			// leaves only the handlers created before it.
			this.handlers.clear();
			if(!StringX.isSpace(handlerClasses)){
				String[] classNames = StringX.parseArray(handlerClasses);
				for(String clazz:classNames){
					// One instance is created per name, in parseArray order, which becomes their
					// run order.
					ClientHandler h=(ClientHandler)Tools.tryGetInstance(clazz, AbstractClient.class, this);
					this.handlers.add(h);
				}
			}			
		} catch (Exception e) {
			ARE.getLog(this.getClass()).error(e);
			throw e;
		}		
	}
}
