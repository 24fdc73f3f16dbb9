package com.velvora.app.als;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import com.velvora.are.jbo.impl.JDBCTransaction;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.osf.server.StringPayloadServerModel;

/**
 * Calls the loan-business and object-window services as a client does: JSON requests through the
 * program's server model (JSONPacker, service engine, ReflactionController, OWServiceController);
 * and the test's own rows.
 */
public final class AlsServer {

	private static StringPayloadServerModel server;

	private AlsServer() {
	}

	/** The decoded response of service als.<service> (or <dono>.<method> for an object window) for the user (sysHead userId, orgId) and the body (JSON text). */
	static JsonObject call(String service, String userId, String orgId, String body) throws Exception {
		return call(service, userId, orgId, "", body);
	}

	/** As call, with the members of appHead (JSON text). */
	public static synchronized JsonObject call(String service, String userId, String orgId, String appHead, String body) throws Exception {
		if (server == null) {
			Properties p = new Properties();
			p.setProperty("serverName", "alstest");
			p.setProperty("messagePacker.class", "com.velvora.osf.packer.JSONPacker");
			p.setProperty("serviceEngine.controllers", "com.velvora.osf.ow.controller.OWServiceController");
			server = new StringPayloadServerModel(p);
		}
		String request = "{\"sysHead\":{\"serviceCode\":\"" + (service.matches("\\w+Service\\.\\w+") ? "als." : "") + service + "\",\"userId\":" + quote(userId) + ",\"orgId\":" + quote(orgId)
				+ "},\"appHead\":{" + appHead + "},\"body\":" + body + "}";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		server.service(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), out, server.createOSFContext());
		return (JsonObject) JsonDecoder.decode(new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	/** As call, asserting the response code "0"; the response body. */
	static JsonObject ok(String service, String userId, String orgId, String body) throws Exception {
		JsonObject res = call(service, userId, orgId, body);
		assertEquals("0", code(res), res.toString());
		return (JsonObject) res.getJson("body");
	}

	public static String code(JsonObject response) {
		return response.getJson("sysHead").getString("responseCode");
	}

	private static String quote(String s) {
		return s == null ? "null" : "\"" + s + "\"";
	}

	/** Runs an SQL statement with parameters on the program's database. */
	public static int sql(String sql, Object... params) throws Exception {
		try (Connection c = JDBCTransaction.open(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	/** The first column of the first row of a query, null when there is no row. */
	public static String value(String sql, Object... params) throws Exception {
		try (Connection c = JDBCTransaction.open(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** A user of an organisation (kept when present). */
	static void user(String userId, String userName, String orgId, String orgName) throws Exception {
		sql("MERGE INTO ORG_INFO (OrgID, OrgName) KEY (OrgID) VALUES (?, ?)", orgId, orgName);
		sql("MERGE INTO USER_INFO (UserID, UserName, BelongOrg) KEY (UserID) VALUES (?, ?, ?)", userId, userName, orgId);
	}

	/** A due bill of a customer. */
	static void dueBill(String serialNo, String customerId, String customerName, String businessType, double balance) throws Exception {
		sql("INSERT INTO BUSINESS_DUEBILL (SerialNo, CustomerID, CustomerName, BusinessType, BusinessCurrency, Balance, OverdueDays) "
				+ "VALUES (?, ?, ?, ?, 'CNY', ?, 0)", serialNo, customerId, customerName, businessType, balance);
	}

	static String unique(String prefix) {
		return prefix + System.nanoTime();
	}
}
