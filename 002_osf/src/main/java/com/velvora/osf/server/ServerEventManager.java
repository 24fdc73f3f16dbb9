/*
 * Keeps three ordered registries of server-side extensions and fans each stage of a request out to
 * them. Handlers change data: every fire*Handlers method passes the payload or message through the
 * handlers in registration order, each one receiving the previous one's result, and returns the
 * final value. Listeners only observe, and receive both the original and the handled value. Event
 * listeners receive numbered CallTrace stages through fireEvent. The String overloads reach only
 * the members that also implement the String sub-interfaces; byte-only members are skipped.
 */
package com.velvora.osf.server;

import com.velvora.are.ARE;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.runtime.CallTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务端事件管理
 */
public class ServerEventManager {
	/**
	 * Observers notified in add order; the same instance may appear more than once, because add
	 * does not check for duplicates.
	 */
	private List<BytePayloadServerListener> serverListeners = new ArrayList<BytePayloadServerListener>();

	/**
	 * Transformers applied as a chain in add order, so changing the registration order changes the
	 * result when one handler depends on another's output.
	 */
	private List<BytePayloadServerHandler> serverHandlers = new ArrayList<BytePayloadServerHandler>();

	/**
	 * Receivers of fireEvent, kept apart from serverListeners, so a listener must be added to each
	 * list it should serve.
	 */
	private List<EventListener> eventListeners = new ArrayList<EventListener>();

	/**
	 * 新增服务端监听器
	 * 
	 * @param listener
	 */
	public void addServerListener(BytePayloadServerListener listener) {
		this.serverListeners.add(listener);
	}

	/**
	 * 移除服务端监听器
	 * 
	 * @param listener
	 */
	public void removeServerListener(BytePayloadServerListener listener) {
		// List.remove drops only the first entry equal to the listener, so a listener added twice
		// stays registered once.
		this.serverListeners.remove(listener);
	}

	public void clearServerListeners() {
		this.serverListeners.clear();
	}

	/**
	 * 新增事件监听器
	 * 
	 * @param listener
	 */
	public void addEventListener(EventListener listener) {
		this.eventListeners.add(listener);
	}

	/**
	 * 移除事件监听器
	 * 
	 * @param listener
	 */
	public void removeEventListener(EventListener listener) {
		this.eventListeners.remove(listener);
	}

	public void clearEventListeners() {
		this.eventListeners.clear();
	}

	/**
	 * 新增服务端拦截器
	 * 
	 * @param handler
	 */
	public void addServerHandler(BytePayloadServerHandler handler) {
		this.serverHandlers.add(handler);
	}

	/**
	 * 移除服务端拦截器
	 * 
	 * @param handler
	 */
	public void removeServerHandler(BytePayloadServerHandler handler) {
		this.serverHandlers.remove(handler);
	}

	public void clearServerHandlers() {
		this.serverHandlers.clear();
	}

	// 拦截器
	public byte[] fireOnReceiveHandlers(byte[] payload, OSFContext context) throws OSFException {
		// With no handlers the loop is skipped and the input comes back unchanged. Example:
		// handlers A then B yield B(A(payload)); an exception from A stops the chain before B
		// runs.
		for (BytePayloadServerHandler h : this.serverHandlers) {
			payload = h.doOnReceiveBytes(payload, context);
		}
		return payload;
	}

	public byte[] fireBeforeSendHandlers(byte[] payload, OSFContext context) throws OSFException {
		for (BytePayloadServerHandler h : this.serverHandlers) {
			payload = h.doBeforeSendBytes(payload, context);
		}
		return payload;
	}

	// 拦截器
	public String fireOnReceiveHandlers(String payload, OSFContext context) throws OSFException {
		// Only handlers that also implement StringPayloadServerHandler take part, so a byte-only
		// handler leaves the message untouched here and a String exchange can see fewer handlers
		// than a byte exchange.
		for (BytePayloadServerHandler h : this.serverHandlers) {
			if (h instanceof StringPayloadServerHandler) {
				payload = ((StringPayloadServerHandler) h).doOnReceiveString(payload, context);
			}
		}
		return payload;
	}

	public String fireBeforeSendHandlers(String payload, OSFContext context) throws OSFException {
		for (BytePayloadServerHandler h : this.serverHandlers) {
			if (h instanceof StringPayloadServerHandler) {
				payload = ((StringPayloadServerHandler) h).doBeforeSendString(payload, context);
			}
		}
		return payload;
	}

	// 拦截器
	public OsfServiceMessage<?> fireBeforeExecuteHandlers(final OsfServiceMessage<?> request, final OSFContext context)
			throws OSFException {
		// The parameter is final, so the chain works on a local reference; each handler gets the
		// message returned by the one before it.
		OsfServiceMessage<?> req = request;
		for (BytePayloadServerHandler h : this.serverHandlers) {
			req = h.doBeforeExecuteService(req, context);
		}
		return req;
	}

	public OsfServiceMessage<?> fireAfterExecuteHandlers(final OsfServiceMessage<?> response, final OSFContext context)
			throws OSFException {
		// null时也需要处理
		OsfServiceMessage<?> resp = response;
		for (BytePayloadServerHandler h : this.serverHandlers) {
			resp = h.doAfterExecuteService(resp, context);
		}
		return resp;
	}

	/***********************************************************************************************
	 * 监听器
	 ************************************************************************************************/

	public void fireOnReceive(byte[] payload, byte[] handledPayload, OSFContext context) throws OSFException {
		// Listener failures are not isolated here: the first listener to throw stops the remaining
		// ones, and the exception reaches the caller.
		for (BytePayloadServerListener l : this.serverListeners) {
			l.onReceiveBytes(payload, handledPayload, context);
		}
	}

	public void fireOnReceive(String message, String handledMessage, OSFContext context) throws OSFException {
		for (BytePayloadServerListener l : this.serverListeners) {
			if (l instanceof StringPayloadServerListener) {
				((StringPayloadServerListener) l).onReceive(message, handledMessage, context);
			}
		}
	}

	public void fireBeforeExecute(OsfServiceMessage<?> request, OsfServiceMessage<?> handledRequest, OSFContext context)
			throws OSFException {
		for (BytePayloadServerListener l : this.serverListeners) {
			l.beforeExecuteService(request, handledRequest, context);
		}
	}

	/**
	 * Declares no checked exception, so a listener can only fail it with an unchecked one, which
	 * propagates to the caller.
	 */
	public void fireAfterExecute(OsfServiceMessage<?> response, OsfServiceMessage<?> handledResponse,
			OSFContext context) {
		for (BytePayloadServerListener l : this.serverListeners) {
			l.afterExecuteService(response, handledResponse, context);
		}
	}

	public void fireBeforeSend(byte[] payload, byte[] handledPayload, OSFContext context) throws OSFException {
		for (BytePayloadServerListener l : this.serverListeners) {
			l.beforeSendBytes(payload, handledPayload, context);
		}
	}

	public void fireBeforeSend(String message, String handledMessage, OSFContext context) throws OSFException {
		for (BytePayloadServerListener l : this.serverListeners) {
			if (l instanceof StringPayloadServerListener) {
				((StringPayloadServerListener) l).beforeSend(message, handledMessage, context);
			}
		}
	}

	public void fireStart(OSFContext context) throws OSFException {
		for (BytePayloadServerListener l : this.serverListeners) {
			// Any Exception from a listener is caught and logged so the remaining listeners still
			// start; Errors are not caught.
			try {
				l.start(context);
			} catch (Exception e) {
				ARE.getLog(this.getClass()).error(e);
			}
		}
	}

	public void fireEnd(OSFContext context) throws OSFException {
		for (BytePayloadServerListener l : this.serverListeners) {
			try {
				// Same isolation as fireStart, so one failing end callback does not keep the rest
				// from running.
				l.end(context);
			} catch (Exception e) {
				ARE.getLog(this.getClass()).error(e);
			}
		}
	}

	/**
	 * Listeners run in add order. Data is whatever the stage passes, for example the raw bytes for
	 * BEFORE_DECODE or the unpacked message for AFTER_UNPACK in StringPayloadServerModel.
	 */
	public void fireEvent(OSFContext context, int eventType, Object data) throws OSFException {
		for (EventListener l : this.eventListeners) {
			// Listener failures are isolated only for START and END, except an OutOfLoadException
			// (rate limit), which refuses the request. For any other event type the first exception
			// propagates and later listeners are not notified.
			if (eventType == CallTrace.START || eventType == CallTrace.END) {
				try {
					l.onEvent(context, eventType, data);
				} catch (OutOfLoadException e) {
					throw e;
				} catch (Exception e) {
					ARE.getLog(this.getClass()).error(e);
				}
			} else {
				l.onEvent(context, eventType, data);
			}
		}
	}
}
