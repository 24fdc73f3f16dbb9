/*
 * Runs the string form of a server exchange. Bytes read from the stream are decoded to a String in
 * the configured charset, passed through String handlers and listeners, and unpacked into a
 * request. A response goes the reverse way: it is packed to a String, handled, encoded and
 * written. Each stage is bracketed by CallTrace events on sem. Failures other than OSFException
 * are wrapped with code 30, or code 20 for the write.
 */
package com.velvora.osf.server;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.packer.StringPayloadPacker;
import com.velvora.osf.runtime.CallTrace;
import com.velvora.osf.tool.Tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 服务端字符串模式
 */
public class StringPayloadServerModel extends ServerModel {
	/**
	 * One charset serves both for decoding requests and for encoding responses, and service copies
	 * it into the context.
	 */
	protected String encoding = "utf-8";

	/**
	 * Stays null unless messagePacker.class is configured or setPacker is called; receive and send
	 * both call it directly.
	 */
	protected StringPayloadPacker packer = null;

	public StringPayloadServerModel(Properties config) throws OSFException {
		// Field initializers run only after super(config) returns. When initPacker starts,
		// encoding is therefore utf-8 and packer is null, and anything the super constructor put
		// into these fields has been overwritten.
		super(config);

		// This runs after super(config). If no packer class is configured, packer stays null.
		// If it fails to load, the server is destroyed and the error thrown.
		this.initPacker(config);
	}

	/**
	 * 服务入口<p>
	 * 从输入流获取请求，处理后输出响应到输出流
	 * @param in
	 * @param out
	 * @param context
	 */
	public void service(final InputStream in, final OutputStream out, final OSFContext context)
			throws OutOfLoadException {
		/*
		 * 设置编码
		 */
		context.setServerEncoding(encoding);

		// The encoding is placed on the context before super.service runs, so it is already there
		// for every stage that follows.
		super.service(in, out, context);
	}

	/**
	 * 接收请求报文，解析生成请求对象
	 * @param in
	 * @param context
	 * @return
	 * @throws OSFException
	 */
	protected OsfServiceMessage<?> receive(InputStream in, final OSFContext context) throws OSFException {
		/*
		 * 读取报文
		 */
		byte[] bytePayload = this.readBytes(in, context);

		/*
		 * 解码（解密等处理，通过拦截器或事件可自行实现）-String
		 */
		String message = null; // 报文原文
		String handledMessage = null; // 解密后的处理报文
		// An OSFException thrown by an event, handler or listener passes through unchanged.
		// Anything else, such as an unsupported charset name in new String, is wrapped with the
		// label "decode and events".
		try {
			// 解密前
			sem.fireEvent(context, CallTrace.BEFORE_DECODE, bytePayload);

			// 转换成String格式
			message = new String(bytePayload, encoding);

			// 日志
			String logStr = message;
			int maxMessageLog = OSFManager.getOSFConfig().getMaxMessageLog();
			// Example: with a limit of 100 and a 250-character message, the log shows the first
			// 100 characters followed by the marker naming the limit.
			if (message.length() > maxMessageLog) {
				logStr = message.substring(0, maxMessageLog) + "【仅显示" + maxMessageLog + "长度】";
			}
			ARE.getLog(this.getClass()).debug("OSF服务端_收到：" + logStr);

			// 解密后
			sem.fireEvent(context, CallTrace.AFTER_DECODE, message);

			// 服务端拦截
			handledMessage = sem.fireOnReceiveHandlers(message, context);

			// 服务端监听
			sem.fireOnReceive(message, handledMessage, context);
		} catch (OSFException osfe) {
			throw osfe;
		} catch (Throwable e) {
			throw new OSFException(30, e, new Object[] { "decode and events" });
		}

		/*
		 * 解析为客户端请求 <- 原报文（有加密时为解密报文）
		 */
		try {
			sem.fireEvent(context, CallTrace.BEFORE_UNPACK, handledMessage);
			// The packer parses the handled message, not the raw one, so the request is built from
			// the text as the handlers left it.
			OsfServiceMessage<?> result = this.packer.unpack(handledMessage, context);
			sem.fireEvent(context, CallTrace.AFTER_UNPACK, result);
			return result;
		} catch (OSFException osfe) {
			throw osfe;
		} catch (Throwable e) {
			throw new OSFException(30, e, new Object[] { "unpack and events" });
		}
	}

	/**
	 * 发送响应报文
	 * @param response
	 * @param out
	 * @param context
	 * @throws OSFException
	 */
	protected void send(final OsfServiceMessage<?> response, final OutputStream out, final OSFContext context)
			throws OSFException {
		/*
		 * 生成报文
		 */
		String message = null; // 响应报文
		// Packing comes before the handlers, so String handlers and listeners see the packed text
		// of the response.
		try {
			// 打包前
			sem.fireEvent(context, CallTrace.BEFORE_PACK, response);

			// 生成字符串
			message = this.packer.pack(response, context);

			// 打包后
			sem.fireEvent(context, CallTrace.AFTER_PACK, message);
		} catch (OSFException osfe) {
			throw osfe;
		} catch (Throwable e) {
			throw new OSFException(30, e, new Object[] { "pack and events" });
		}

		/*
		 * 加密（通过拦截器或事件自行实现）<- 明文 -> 加密报文
		 */
		byte[] handledPayload = null; // 字符编码后 或 加密
		try {
			// 服务端拦截
			String handledMessage = sem.fireBeforeSendHandlers(message, context);

			// 服务端监听
			sem.fireBeforeSend(message, handledMessage, context);

			// 加密前
			sem.fireEvent(context, CallTrace.BEFORE_ENCODE, handledMessage);

			// 日志
			String logStr = handledMessage;
			int maxMessageLog = OSFManager.getOSFConfig().getMaxMessageLog();
			if (handledMessage.length() > maxMessageLog) {
				logStr = handledMessage.substring(0, maxMessageLog) + "【仅显示" + maxMessageLog + "长度】";
			}
			ARE.getLog(this.getClass()).debug("OSF服务端_发送：" + logStr);

			// 转换成字节数组
			byte[] payload = handledMessage.getBytes(encoding);
			// The bytes written are the handled message in the configured charset. An unsupported
			// charset name fails in getBytes and is wrapped with code 30.
			handledPayload = payload;

			// 加密后
			sem.fireEvent(context, CallTrace.AFTER_ENCODE, payload);
		} catch (OSFException osfe) {
			throw osfe;
		} catch (Throwable e) {
			throw new OSFException(30, e, new Object[] { "encode and events " });
		}

		/*
		 * 写报文
		 */
		try {
			// Only the write uses code 20; every earlier stage of send wraps with 30.
			this.writeBytes(handledPayload, out, context);
		} catch (OSFException osfe) {
			throw osfe;
		} catch (Throwable e) {
			throw new OSFException(20, e, new Object[] { "write" });
		}
	}

	/**
	 * 获取编码
	 * @return
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * 设置编码
	 * @param encoding
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	// 打包器
	public StringPayloadPacker getPacker() {
		return packer;
	}

	public void setPacker(StringPayloadPacker packer) {
		this.packer = packer;
	}

	private void initPacker(Properties config) throws OSFException {
		// When the property is absent or empty, the packer is left as it is.
		String packerClass = config.getProperty("messagePacker.class");
		if (!StringX.isEmpty(packerClass)) {
			try {
				this.packer = (StringPayloadPacker) Tools.tryGetInstance(packerClass, this.getClass(), this);
			} catch (Exception e) {
				// The model is destroyed before the error is thrown with code 5 and the class
				// name.
				destroy();
				throw new OSFException(5, e, "初始化打包器：" + packerClass);
			}
		}
		// 编码
		String encoding = config.getProperty("server.encoding");
		if (!StringX.isSpace(encoding)) {
			// The this qualifier is needed because the local variable of the same name shadows the
			// field.
			this.encoding = encoding;
		}
	}
}
