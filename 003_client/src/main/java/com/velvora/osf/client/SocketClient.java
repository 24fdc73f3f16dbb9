/*
 * Sends one ServiceMessage per call over a new plain TCP or SSL socket and returns the reply as a
 * ServiceMessage. The target comes from a "protocol:server:port" string, either cached by setUrl
 * or parsed for each call. Within call, the request is packed to a string, written, and the reply
 * read and unpacked, with fireBeforeCall and fireAfterReturn around the exchange. The inner
 * decoder frames each body with an 8-digit decimal length header. Any failure becomes an OSFS2000
 * response instead of an exception.
 */
package com.velvora.osf.client;

import com.velvora.are.ARE;
import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.osf.tool.SSLConfig;
import com.velvora.osf.tool.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * OSF协议TCP客户端<br><br>
 * 
 * 服务请求URL格式为：socket或ssl:服务地址:服务端口号<br>
 * 协议为ssl时，SSL参数从客户端配置中读取
 */
public class SocketClient extends AbstractClient implements URLCaller {

	/**
	 * Holds the URL as given to setUrl; protocol, server and port below are parsed from it there.
	 */
	private String url=null;
	private String protocol=null;
	private String server=null;
	private int port;
	
	public SocketClient(){
		this.setDecoder(new Fixed8BitLengthDecoder());
	}
	
	/**
	 * Uses the target cached by setUrl; if setUrl was never called, protocol is null, call rejects
	 * it, and an OSFS2000 response comes back.
	 */
	public ServiceMessage<?> callService(ServiceMessage<?> request){
		return call(protocol, server, port, request);		
	}

	/**
	 * Parses the URL for this call only and leaves the cached target untouched; a bad URL or
	 * non-numeric port yields an OSFS2000 response.
	 */
	public ServiceMessage<?> callService(String url,ServiceMessage<?> request){
		try {
			Properties prop = parseURL(url);
			String protocol = prop.getProperty("protocol");
			String server = prop.getProperty("server");
			// The port is stored as an Integer object, and Properties.getProperty returns null for
			// non-String values, so it is read with get and cast.
			int port = (Integer)prop.get("port");
			return call(protocol, server, port, request);
		} catch (Exception e) {
			ARE.getLog(getClass()).error(e);
			return createResponseMessage("OSFS2000", e.getMessage());
		}
	}
	
	private Properties parseURL(String url) throws MalformedURLException{
		if(url==null){
			throw new MalformedURLException("url is null");
		}
		url = url.replace("/", "").replaceAll("\\s", "");
		String[] segs = url.split(":");
		if(segs.length!=3){
			throw new MalformedURLException("unknown url: "+url);
		}
		Properties prop = new Properties();
		String protocol = segs[0];
		String server = segs[1];
		Integer port = Integer.parseInt(segs[2]);
		prop.put("protocol", protocol);
		prop.put("server", server);
		prop.put("port",port);
		return prop;
	}
	
	private ServiceMessage<?> call(String protocol,String server,int port,ServiceMessage<?> request){

		StringPayloadPacker packer = getMessagePacker();
		// Fills in the client locale on the caller's request object only when it is empty.
		if(StringX.isEmpty(request.getSysHead().getClientLocale())){
			request.getSysHead().setClientLocale(getLocale());
		}
		Socket socket=null;
		ServiceMessage<?> response=null;
		OutputStream out = null;
		InputStream in = null;
		// A fresh context per call carries the socket to listeners and to the read and write
		// steps.
		OSFClientContext context = new OSFClientContext(this);
		try {
			// "socket" matches in any case but "ssl" only in lower case; the plain socket connects
			// in its constructor without the configured connection timeout.
			if("socket".equalsIgnoreCase(protocol)){
				socket = new Socket(server,port);
			}else if("ssl".equals(protocol)){

				SSLConfig sslConfig =new SSLConfig();
				// Copies the client's configuration properties into the SSL settings that build
				// the context.
				ObjectX.setProperties(sslConfig, getConfig(), false);
				SSLContext sslContext = sslConfig.getSSLContext();		

				SSLSocketFactory factory=sslContext.getSocketFactory();
				SSLSocket sslSocket=(SSLSocket)factory.createSocket();
				String cipherSuits[] = sslSocket.getEnabledCipherSuites();
				sslSocket.setEnabledCipherSuites(cipherSuits);
				socket=sslSocket;
				sslSocket.setUseClientMode(true);
								
				SocketAddress address = new InetSocketAddress(server, port);
				socket.connect(address, getConnectionTimeout());
			}else{
				throw new Exception("known protocol:"+protocol);
			}
			
			//保存socket到context
			context.setObjectAttribute("socket", socket);
			
			out = socket.getOutputStream();
			this.fireBeforeCall(request, context);
			// Packing follows fireBeforeCall, so the sent string reflects the request as left by
			// that hook.
			String message = packer.pack(request);
			
			super.writeMessage(message, out, context);

			in = socket.getInputStream();
			
			String strResponse = super.readMessage(in, context);
			response = packer.unpack(strResponse);
			this.fireAfterReturn(request, response, context);
		} catch (Exception e) {
			// Any failure from connecting through unpacking lands here, so fireAfterReturn is
			// skipped and the exception message becomes the response.
			ARE.getLog(getClass()).error("", e);
			response = createResponseMessage("OSFS2000", e.getMessage());	
		}finally{
			// Each close runs regardless of success; in and out may still be null if the failure
			// came earlier.
			Tools.tryClose(in);
			Tools.tryClose(out);
			Tools.tryClose(socket);
		}
		return response;
	}
	
	protected String getUrl(){
		return url;
	}

	public void setUrl(String url)throws MalformedURLException{
		this.url = url;
		
		Properties prop = parseURL(url);
		this.protocol = prop.getProperty("protocol");
		this.server = prop.getProperty("server");
		this.port = (Integer)prop.get("port");
	}
	
	@Override
	public void upload(InputStream in, String filePath, Properties prop) throws IOException {
		throw new RuntimeException("未实现");
	}
	
	@Override
	public void download(String filePath, OutputStream dest, Properties prop) throws IOException {
		throw new RuntimeException("未实现");
	}

	/**
	 * 固定前八位为包头长度（包体长度）
	 */
	private final class Fixed8BitLengthDecoder implements ClientByteDecoder{

		/**
		 * Reads chunks of up to 10240 bytes until the stream ends or the length given by the first
		 * 8 bytes is reached. For "00000005hello", pkgSize is 5, 13 bytes arrive, and "hello" is
		 * returned. Bytes beyond the declared length are logged and still returned, and a stream
		 * that ends early returns what arrived.
		 */
		public byte[] decode(InputStream in,OSFClientContext context)throws Exception{
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				byte[] buff = new byte[10240];	
				int c = -1;
				int pkgSize = -1;
				while((c= in.read(buff))>=0){
					baos.write(buff, 0, c);
					//如果已经接收到的字节数>=8才开始计算包长度
					if(pkgSize == -1){
						if(baos.size() < 8) continue;
						String lenStr = new String(baos.toByteArray(),0,8,"ISO-8859-1");
						try {
							pkgSize = Integer.parseInt(lenStr);
						} catch (Exception e) {
							throw new Exception("报文前8位不是有效的数字："+lenStr);
						}
					}
					
					//包长度值为合法整数
					if(pkgSize != -1){
						//长度符合
						if(baos.size()== pkgSize + 8){
							break;
						//长度满足需要，但是超过长度
						}else if(baos.size() > pkgSize + 8 ){
							ARE.getLog(getClass()).error("实际接收报文超出报文头规定，此报文存在问题，报文头长度："+pkgSize);
							break;
						//长度不足，继续读取
						}else{
							ARE.getLog(getClass()).debug("报文长度不足："+pkgSize+"已经接收："+baos.size()+"，继续接收...");
						}
					}
				}
				
				// Fewer than 8 bytes means no length header arrived at all.
				if(baos.size()<8) throw new Exception("客户端没有接受到正确返回："+ Arrays.toString(baos.toByteArray()));
				
				byte[] content = new byte[baos.size() - 8];
				System.arraycopy(baos.toByteArray(), 8, content, 0, content.length);
					
				return content;
			} catch (Throwable e) {
				// Every error, including the bad-header one, is wrapped with a common message.
				throw new Exception("读取字节负载",e);
			} 
		}

		public void encode(byte[] payload, OutputStream out,OSFClientContext context)throws Exception{
			int payloadLength = payload.length;
			DecimalFormat format = new DecimalFormat("00000000");
			// Pads the body length to 8 digits, so a 5-byte payload gets the header "00000005".
			byte[] len =  format.format(payloadLength).getBytes("ISO-8859-1");
			byte[] content = new byte[payload.length + 8];
			System.arraycopy(len, 0, content, 0, 8);
			System.arraycopy(payload, 0, content, 8, payloadLength);
			out.write(content);
			out.flush();
		}
	}
}
