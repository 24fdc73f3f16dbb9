package com.velvora.osf.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.json.Json;
import com.velvora.osf.common.GuardTest;
import com.velvora.osf.innerservice.GenericJBOAccessService;

/**
 * A transaction-taking service run by the server model: its writes are committed when it answers
 * OK and rolled back when it answers an error code or throws.
 */
class ReflactionControllerTest {

	static String call(String itemNo, String outcome) throws Exception {
		return (String) GuardTest.call(GuardTest.server("jbotest"), GuardTest.GOOD, "test.jbo.Tx.write", "",
				"\"itemNo\":\"" + itemNo + "\",\"outcome\":\"" + outcome + "\"").getValue("responseCode");
	}

	static BizObject item(String itemNo) throws Exception {
		return new GenericJBOAccessService().get("jbo.test.LOAN_ITEM", Json.createObject().putElement("ITEM_NO", itemNo));
	}

	@Test
	void commitsOnOkAndRollsBackOnErrorOrException() throws Exception {
		call("TX-OK", "ok");
		assertNotNull(item("TX-OK"));
		assertEquals("77", call("TX-ERR", "error"));
		assertNull(item("TX-ERR"));
		call("TX-EX", "throw");
		assertNull(item("TX-EX"));
	}
}
