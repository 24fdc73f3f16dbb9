/*
 * Stand-in for the vendor runtime's client message codec: a ServiceMessage as JSON text
 * {"sysHead":{..},"appHead":{..},"body":{..}} with each head's extension fields flattened into
 * the head, and back (head keys that are no head property become extension fields).
 */
package com.velvora.are.bm;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.velvora.are.AREException;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonArray;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.are.lang.json.JsonObject;

public final class ServiceMessageTools {

	private ServiceMessageTools() {
	}

	public static String encodeJson(ServiceMessage<?> message) {
		SysHead s = message.getSysHead();
		JsonObject sys = new JsonObject();
		sys.putElement("serviceCode", s.getServiceCode());
		sys.putElement("serviceName", s.getServiceName());
		sys.putElement("clientSystemId", s.getClientSystemId());
		sys.putElement("serverSystemId", s.getServerSystemId());
		sys.putElement("serviceMode", s.getServiceMode());
		sys.putElement("requestTime", (Object) s.getRequestTime());
		sys.putElement("responseTime", (Object) s.getResponseTime());
		sys.putElement("terminalAddress", s.getTerminalAddress());
		sys.putElement("terminalType", s.getTerminalType());
		sys.putElement("clientLocale", s.getClientLocale());
		sys.putElement("orgId", s.getOrgId());
		sys.putElement("userId", s.getUserId());
		sys.putElement("responseCode", s.getResponseCode());
		sys.putElement("responseMessage", s.getResponseMessage());
		sys.putElement("operationId", s.getOperationId());
		sys.putElement("esno", s.getEsno());
		sys.putElements(s.getExFields().elementList());

		AppHead a = message.getAppHead();
		JsonObject app = new JsonObject();
		app.putElement("requestSerialNo", a.getRequestSerialNo());
		app.putElement("responseSerialno", a.getResponseSerialno());
		app.putElement("serviceType", a.getServiceType());
		app.putElement("reversalSerialNo", a.getReversalSerialNo());
		app.putElement("detailLevel", a.getDetailLevel());
		app.putElement("summaryFlag", a.getSummaryFlag());
		app.putElement("countFlag", a.getCountFlag());
		app.putElement("firstRow", a.getFirstRow());
		app.putElement("maxRows", a.getMaxRows());
		app.putElement("totalRows", a.getTotalRows());
		app.putElement("returnRows", a.getReturnRows());
		JsonArray summary = new JsonArray();
		for (DataElement d : a.getSummaryFields())
			summary.putElement(new JsonObject().putElement("name", d.getName()).putElement("value", d.getValue()));
		app.putElement("summaryFields", summary);
		app.putElements(a.getExFields().elementList());

		JsonObject m = new JsonObject();
		m.putElement("sysHead", sys);
		m.putElement("appHead", app);
		m.putElement("body", message.getBody());
		return JsonEncoder.encode(m);
	}

	/**
	 * Reads a message written by encodeJson or by the server. Times are read with dateFormat,
	 * else in any form StringX.parseDate knows, else left null.
	 */
	public static ServiceMessage<?> decodeJson(String json, String dateFormat) throws AREException {
		Json j = JsonDecoder.decode(json);
		if (!(j instanceof JsonObject))
			throw new AREException("Service message must be a JSON object: " + json);
		JsonObject msg = (JsonObject) j;
		ServiceMessage<Object> m = new ServiceMessage<Object>();
		Json sys = msg.getJson("sysHead");
		if (sys instanceof JsonObject)
			readSysHead(m.getSysHead(), (JsonObject) sys, dateFormat);
		Json app = msg.getJson("appHead");
		if (app instanceof JsonObject)
			readAppHead(m.getAppHead(), (JsonObject) app);
		m.setBody(msg.getJson("body"));
		return m;
	}

	private static void readSysHead(SysHead h, JsonObject json, String dateFormat) {
		for (JsonElement e : json) {
			String n = e.getName().toLowerCase();
			String s = e.isNull() ? null : e.getString();
			switch (n) {
			case "servicecode": h.setServiceCode(s); break;
			case "servicename": h.setServiceName(s); break;
			case "clientsystemid": h.setClientSystemId(s); break;
			case "serversystemid": h.setServerSystemId(s); break;
			case "servicemode": h.setServiceMode(e.getInt()); break;
			case "requesttime": h.setRequestTime(date(s, dateFormat)); break;
			case "responsetime": h.setResponseTime(date(s, dateFormat)); break;
			case "terminaladdress": h.setTerminalAddress(s); break;
			case "terminaltype": h.setTerminalType(s); break;
			case "clientlocale": h.setClientLocale(s); break;
			case "orgid": h.setOrgId(s); break;
			case "userid": h.setUserId(s); break;
			case "responsecode": h.setResponseCode(s); break;
			case "responsemessage": h.setResponseMessage(s); break;
			case "operationid": h.setOperationId(s); break;
			case "esno": h.setEsno(s); break;
			default: exField(h.getExFields(), e);
			}
		}
	}

	private static void readAppHead(AppHead h, JsonObject json) {
		for (JsonElement e : json) {
			String n = e.getName().toLowerCase();
			String s = e.isNull() ? null : e.getString();
			switch (n) {
			case "requestserialno": h.setRequestSerialNo(s); break;
			case "responseserialno": h.setResponseSerialno(s); break;
			case "servicetype": h.setServiceType(e.getInt()); break;
			case "reversalserialno": h.setReversalSerialNo(s); break;
			case "detaillevel": h.setDetailLevel(e.getInt()); break;
			case "summaryflag": h.setSummaryFlag(e.getInt()); break;
			case "countflag": h.setCountFlag(e.getInt()); break;
			case "firstrow": h.setFirstRow(e.getInt()); break;
			case "maxrows": h.setMaxRows(e.getInt()); break;
			case "totalrows": h.setTotalRows(e.getInt()); break;
			case "returnrows": h.setReturnRows(e.getInt()); break;
			case "summaryfields":
				if (e.getValue() instanceof Json) {
					for (JsonElement f : ((Json) e.getValue()).elementList()) {
						if (f.getValue() instanceof JsonObject) {
							JsonObject o = (JsonObject) f.getValue();
							h.getSummaryFields().add(DataElement.valueOf(o.getString("name"),
									o.getElement("value") == null ? 0 : o.getElement("value").getDouble()));
						} else if (!f.isNull()) {
							h.getSummaryFields().add(DataElement.valueOf(f.getString(), 0));
						}
					}
				}
				break;
			default: exField(h.getExFields(), e);
			}
		}
	}

	/** An extension field; a nested "exFields" object is merged instead. */
	private static void exField(JsonObject exFields, JsonElement e) {
		if (e.getName().equalsIgnoreCase("exFields") && e.getValue() instanceof JsonObject)
			exFields.putElements(((JsonObject) e.getValue()).elementList());
		else
			exFields.putElement(e);
	}

	private static Date date(String s, String dateFormat) {
		if (StringX.isSpace(s))
			return null;
		if (!StringX.isEmpty(dateFormat)) {
			SimpleDateFormat f = new SimpleDateFormat(dateFormat);
			ParsePosition p = new ParsePosition(0);
			Date d = f.parse(s.trim(), p);
			if (d != null && p.getIndex() == s.trim().length())
				return d;
		}
		return StringX.parseDate(s);
	}
}
