package com.velvora.osf.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.osf.innerservice.GenericJBOAccessService;
import com.velvora.osf.server.StringPayloadServerModel;

/**
 * A transaction-taking service run by the server model: its writes are committed when it answers
 * OK and rolled back when it answers an error code or throws.
 */
class ReflactionControllerTest {

	static String call(String itemNo, String outcome) throws Exception {
		Properties p = new Properties();
		p.setProperty("serverName", "jbotest");
		p.setProperty("messagePacker.class", "com.velvora.osf.packer.JSONPacker");
		StringPayloadServerModel server = new StringPayloadServerModel(p);
		String request = "{\"sysHead\":{\"serviceName\":\"test.jbo.Tx.write\"},\"body\":{\"itemNo\":\"" + itemNo
				+ "\",\"outcome\":\"" + outcome + "\"}}";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		server.service(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), out, server.createOSFContext());
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static BizObject item(String itemNo) throws Exception {
		return new GenericJBOAccessService().get("jbo.test.LOAN_ITEM", Json.createObject().putElement("ITEM_NO", itemNo));
	}

	@Test
	void commitsOnOkAndRollsBackOnErrorOrException() throws Exception {
		call("TX-OK", "ok");
		assertNotNull(item("TX-OK"));
		String answer = call("TX-ERR", "error");
		assertEquals("77", JsonDecoder.decode(answer).getJson("sysHead").getValue("responseCode"));
		assertNull(item("TX-ERR"));
		call("TX-EX", "throw");
		assertNull(item("TX-EX"));
	}
}
