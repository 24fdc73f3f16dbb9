/*
 * Runs a TCP or SSL socket server that passes each accepted connection to a
 * StringPayloadServerModel, which reads the request and writes the reply. The main thread accepts
 * sockets and puts a task for each one on a bounded queue. The dispatch thread takes tasks off
 * that queue and hands them to a thread pool. start() must run before shutdown(), because
 * shutdown() uses the listening socket, the executor and the model that start() creates. The
 * volatile stopping flag and the reference-compared endTaskTag let both threads stop.
 */
package com.velvora.osf.server;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.ObjectX;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.packer.JSONPacker;
import com.velvora.osf.tool.SSLConfig;
import com.velvora.osf.tool.Tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class StringPayloadSocketServer{
	private int port;
	/**
	 * Set only by shutdown() and read by the accept and dispatch threads, so it is volatile; once
	 * true, each thread leaves its loop the next time it checks the flag.
	 */
	private volatile boolean stopping;
	private StringPayloadServerModel serverModel;
	private ThreadPoolExecutor executor;
	private ServerSocket server;
	//end socket任务标识既不是一般的OSFSocketTask任务，也不是打算关闭的Task
	private final OSFSocketTask endTaskTag = new OSFSocketTask(null);
	//线程停止等待时间(秒)，默认120秒
	private int terminationAwaitSeconds = 120;
	private Properties config = null;
	
	public StringPayloadSocketServer(Properties config){
		this.config = config;
	}
	
	public void start() throws OSFException {
		try{
			String serverName = config.getProperty("serverName");
			ARE.getLog(getClass()).info(serverName + "【启动开始】-- OSFSocketServer...");
			ARE.getLog(getClass()).info("OSFSocketServer(" + serverName + ") 【准备启动】...");
			
			// A missing property falls back to the default shown, for example 50 pool threads and
			// 5 core threads.
			int poolSize = DataElement.valueOf(config.getProperty("threadPoolSize", "50")).getInt();
			int coreSize = DataElement.valueOf(config.getProperty("threadCoreSize", "5")).getInt();
			//线程池KeepAlive时间(秒)
			int keepAlive = DataElement.valueOf(config.getProperty("threadKeepAlive", "60")).getInt();
			//任务队列
			int queueSize = DataElement.valueOf(config.getProperty("taskQueueSize", "2000")).getInt();

			ARE.getLog(getClass()).info("Socekt 线程池参数：" +
                    "poolSize=" + poolSize + ",coreSize=" + coreSize + ",keepAlive=" + keepAlive + 
                    ",taskQueueSize=" + queueSize);
			
			// A SynchronousQueue holds no tasks, so up to poolSize threads are created and any
			// further task is refused. CallerRunsPolicy then runs that task on the dispatch
			// thread, which stops it dispatching until the task finishes.
			executor = new ThreadPoolExecutor(coreSize,
	                                          poolSize, keepAlive, TimeUnit.SECONDS,
	                                          new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());
			// Buffers accepted connections between the accept and dispatch threads; once queueSize
			// tasks are waiting, the accept thread blocks in put() and stops accepting.
			ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(queueSize);
			
			serverModel = new StringPayloadServerModel(config);
			serverModel.setServer(this);
			
			// Exact class match: only a plain EOFCoder is replaced by the 8-digit length-prefix
			// framing, and a subclass of EOFCoder is kept.
			if(serverModel.getDecoder().getClass().equals(ServerModel.EOFCoder.class)){
				serverModel.setDecoder(new Fixed8BitLengthCoder());
			}
			if(serverModel.getPacker() == null){
				serverModel.setPacker(new JSONPacker());
			}
			
			String sport = config.getProperty("port");
			port = DataElement.valueOf(sport).getInt();
			
			// Zero and negative ports are rejected before any socket is opened.
			if(port <= 0){
				throw new Exception(serverName + "的端口号错误：" + sport);
			}
			
			String type = config.getProperty("socketType");
			if("ssl".equalsIgnoreCase(type)){
				SSLConfig sslConfig = new SSLConfig();
				ObjectX.setProperties(sslConfig, config, false);
				SSLContext sslContext = sslConfig.getSSLContext();
				SSLServerSocketFactory factory = sslContext.getServerSocketFactory();
				SSLServerSocket sslServer = (SSLServerSocket) factory.createServerSocket();
				
				this.server = sslServer;
				sslServer.setUseClientMode(false);
				
				String[] cipherSuites = sslServer.getEnabledCipherSuites();
				sslServer.setEnabledCipherSuites(cipherSuites);
				// setNeedClientAuth makes the handshake fail without a client certificate;
				// setWantClientAuth only asks for one and lets the client go on without it.
				if(sslConfig.isMutualAuthentication()) {
					sslServer.setNeedClientAuth(true);
				}else {
					sslServer.setWantClientAuth(true);
				}
				sslServer.bind(new InetSocketAddress(port));
			}else {
				if(!"socket".equals(type)){
					ARE.getLog(getClass()).warn("unknown socketType:" + type + ", treat as socket");
				}
				try{
					this.server = new ServerSocket(port);
				}catch (Exception e) {
					throw new Exception("初始化ServerSocket启动报错", e);
				}
			}

            // Both threads are started only after the listening socket is bound; start() returns
            // while they keep running.
            SocketMainThread socketMain = new SocketMainThread("OSFSocketServer -- Main -- " + serverName, taskQueue);
            socketMain.start();
            
            SocketDispatchThread socketDispatch = new SocketDispatchThread("OSFSocketServer -- Dispatch -- " + serverName, taskQueue);
            socketDispatch.start();
		}catch(Exception e){
			// Any failure in setup, including a bad port or a bind error, is reported as
			// OSFException code 5.
			throw new OSFException(5, e);
		}
		
		ARE.getLog(getClass()).info(serverModel.getName() + "【启动完毕】-- OSFSocketServer...");
	}
	
	/**
	 * Closing the socket first makes the blocked accept() throw, and the accept thread then sees
	 * stopping set; only after that is the executor shut down so queued work can drain.
	 */
	public void shutdown(){
		this.stopping = true;
		try{
			this.server.close();
		}catch(Exception e){
			ARE.getLog(getClass()).error("ignore server.close",e);
		}
		
		//等待任务处理结束
		executor.shutdown();
		// The wait polls once per second, so with the default of 120 it gives up after about 120
		// tries even if tasks are still running.
		int times = terminationAwaitSeconds;
		int count = 0; //计数
		boolean terminated = false;
		do{
			try {
				terminated = executor.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				ARE.getLog(getClass()).error(e);
			}
			count ++;
			ARE.getLog(getClass()).info("Await osf-task termination " + count + 
					" seconds...");
			times--;
		} while(!terminated && times > 0);
		
		// Runs whether or not the executor finished in time.
		serverModel.destroy();
	}

	private final class SocketDispatchThread extends Thread{
		private final BlockingQueue<Runnable> taskQueue;
		
		private SocketDispatchThread(String name, BlockingQueue<Runnable> taskQueue){
			super(name);
			this.taskQueue = taskQueue;
		}
		public void run(){
			while(true){
				try {
					// Blocks until a task arrives, so the end marker is what wakes this thread
					// during shutdown.
					Runnable task = taskQueue.take();
					if(endTaskTag == task){ //判断引用相等，非equals
						ARE.getLog(getClass()).info(this + " exits");
						return;
					}
					executor.execute(task);
				} catch (InterruptedException e) {
					ARE.getLog(getClass()).info("---server.dispatch--- 分发线程被Interrupted", e);
					break;
				}finally{
					// Runs after every take, so once stopping is set the thread returns without
					// dispatching any further task.
					if(stopping){
						return;
					}
				}
			}
		}
	}
	
	private class SocketMainThread extends Thread{
		private final BlockingQueue<Runnable> taskQueue;
		private SocketMainThread(String name, BlockingQueue<Runnable> taskQueue){
			super(name);
			this.taskQueue = taskQueue;
		}
		public void run() {
			while(true){
				Socket socket = null;
				try {
					// Each accepted socket becomes one task; an accept error while not stopping is
					// logged and the loop goes on.
					socket = server.accept();
					OSFSocketTask task = new OSFSocketTask(socket);
					taskQueue.put(task);
				} catch (Exception e) {
					if(stopping){
						ARE.getLog(getClass()).info(getName() + " exits");
						try {
							// Queues the end marker so the dispatch thread, which may be blocked
							// in take(), wakes up and exits.
							taskQueue.put(endTaskTag);
						} catch (InterruptedException e2) {
							ARE.getLog(getClass()).error(e2);
						}
						break;
					}
					ARE.getLog(getClass()).error("---server.accept--- 主线程出错", e);
				}
			}
		}
	}
	
	private class OSFSocketTask implements Runnable{
		private Socket socket;
		
		public OSFSocketTask(Socket socket){
			this.socket = socket;
		}
		public void run() {
			InputStream in = null;
			OutputStream out = null;
			try{
				// Client and local addresses go into a fresh context before the model reads from
				// the stream; the socket itself is also stored so the model can reach it.
				String clientAddress = socket.getInetAddress().getHostAddress();
				String serverAddress = socket.getLocalAddress().getHostAddress();
				OSFContext context = serverModel.createOSFContext(); 
				context.setClientAddress(clientAddress);
				context.setServerAddress(serverAddress);
				
				in = socket.getInputStream();
				out = socket.getOutputStream();
				context.setObjectAttribute("socket", socket);
				serverModel.service(in, out, context);
			}catch(OutOfLoadException e){
				ARE.getLog(getClass()).error("超出流量控制，请求被拒绝...");
			}catch(Exception e){
				ARE.getLog(getClass()).error("Socket 工作线程报错", e);
			}finally{
				// Streams and socket are closed whatever the outcome, so each connection serves
				// exactly one request.
				Tools.tryClose(in);
				Tools.tryClose(out);

				Tools.tryClose(socket);
			}
		}
	}
	
	//报文前8位为十进制的报文体长度
	private final class Fixed8BitLengthCoder implements ByteCoder {
		/**
		 * Reads chunks until the stream ends or the first 8 bytes, read as ISO-8859-1 decimal
		 * digits, say the body is complete; the 8-byte header is not counted in that length.
		 */
		public byte[] decode(InputStream in, OSFContext context)
				throws OSFException {
			try{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				int c = -1;
				byte[] buff = new byte[10240];
				int pkgSize = -1;//单位为字节
				while((c = in.read(buff)) >= 0){
					baos.write(buff, 0, c);
					if(pkgSize == -1){
						if(baos.size() < 8){
							continue;
						}
						// Parsed as soon as 8 bytes are buffered; non-digit text such as
						// "abc12345" fails here and surfaces as OSFException 20.
						String lenStr = new String(baos.toByteArray(), 0, 8, "ISO-8859-1");
						try{
							pkgSize = Integer.parseInt(lenStr);
						}catch(Exception e){
							throw new Exception("报文前8位不是有效的数字："+ lenStr);
						}
					}
					
					if(pkgSize == -1){
						continue;
					}
					
					
					//所有报文的前八位没有包含在报文长度中
					if(baos.size() == pkgSize + 8){
						// Example: header "00000005" plus 5 body bytes gives 13 buffered bytes,
						// which equals 5 + 8, so reading stops.
						break;
					}else if(baos.size() > pkgSize + 8){
						ARE.getLog(getClass()).error("实际接收报文超出报文头规定，此报文存在问题，报文头长度：" + pkgSize);
						break;
					}
					ARE.getLog(getClass()).debug("报文长度不足："+ pkgSize + "已经接收：" + baos.size() + "，继续接收...");
				}

				// The peer closed the connection before sending anything.
				if(baos.size() == 0){
					throw new Exception("服务端无发送内容，并且关闭连接");
				}
				
				// Drops the 8 header bytes and returns the rest; for the 13-byte example that is 5
				// bytes.
				byte[] content = new byte[baos.size() - 8];
				System.arraycopy(baos.toByteArray(), 8, content, 0, content.length);
				return content;
			}catch(Throwable e){
				throw new OSFException(20, e, new Object[]{"decode"});
			}
		}

		public void encode(byte[] payload, OutputStream out, OSFContext context)
				throws Exception {
			// Prefixes the payload with its length as 8 zero-padded digits, for example a 123-byte
			// payload gets "00000123".
			int length = payload.length;
			DecimalFormat format = new DecimalFormat("00000000");
			
			byte[] len = format.format(length).getBytes("ISO-8859-1");
			byte[] content = new byte[payload.length + 8];

			System.arraycopy(len, 0, content, 0, 8);
			System.arraycopy(payload, 0, content, 8, length);

			out.write(content);
			out.flush();
		}
	}

	public int getTerminationAwaitSeconds() {
		return terminationAwaitSeconds;
	}

	/**
	 * Must be set before shutdown() to take effect, as shutdown() reads it once at the start of
	 * its wait.
	 */
	public void setTerminationAwaitSeconds(int terminationAwaitSeconds) {
		this.terminationAwaitSeconds = terminationAwaitSeconds;
	}
}
