/*
 * Seeds two users, a business type, the two-item model TM1 and its code rows once per class, then
 * has each test open its own classification on a fresh due bill through start(). Tests therefore
 * share only the seeded rows, and the serials returned by start() carry every later call. data()
 * builds the request bodies of the sheet and calculation services, and row() finds one record in a
 * returned list. The main test walks an application from the empty sheet through calculation and
 * submission to the approver's lists. The other tests cover saving, a failed calculation, and
 * cancelling.
 */
package com.velvora.app.als;

import static com.velvora.app.als.AlsServer.call;
import static com.velvora.app.als.AlsServer.code;
import static com.velvora.app.als.AlsServer.dueBill;
import static com.velvora.app.als.AlsServer.ok;
import static com.velvora.app.als.AlsServer.sql;
import static com.velvora.app.als.AlsServer.unique;
import static com.velvora.app.als.AlsServer.user;
import static com.velvora.app.als.AlsServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonObject;

/**
 * ClassifyFlowService on the shipped ClassifyApply flow: a model of two items (one taken from the due
 * bill's overdue days, one entered), graded through their code rows.
 */
class ClassifyFlowServiceTest {

	/**
	 * Applicant and approver both belong to this organisation, so the approver's lists can show
	 * the applicant's work.
	 */
	static final String ORG = "CO1";

	/**
	 * Every insert is a MERGE keyed on the table's key, so running the class again on the same
	 * database updates these rows rather than duplicating them.
	 */
	@BeforeAll
	static void model() throws Exception {
		user("ca1", "Applicant", ORG, "Branch CO1");
		user("cap1", "Approver", ORG, "Branch CO1");
		sql("MERGE INTO BUSINESS_TYPE (TypeNo, TypeName) KEY (TypeNo) VALUES ('1010', '流动资金贷款')");
		// Item 01 has a SQL ValueMethod that maps the due bill's OverdueDays to a TestOverdue
		// item: with the 10 days set by start(), the case expression gives '2'. Item 02 has no
		// method, so its value must be entered. The doubled single quotes escape quotes inside the
		// SQL literal.
		sql("MERGE INTO CLASSIFY_MODEL (ModelNo, ItemNo, ItemName, ValueCode, ValueMethod) KEY (ModelNo, ItemNo) VALUES "
				+ "('TM1', '01', '逾期情况', 'TestOverdue', 'case when OverdueDays > 90 then ''3'' when OverdueDays > 0 then ''2'' else ''1'' end'), "
				+ "('TM1', '02', '还款能力', 'TestAbility', NULL)");
		// Attribute1 holds the grade of each item value; the tests expect 01 = 2 (grade 02) with
		// 02 = B (grade 04) to give result 04, and the same 01 with 02 = A (grade 01) to give 02.
		String code = "MERGE INTO CODE_LIBRARY (CodeNo, ItemNo, ItemName, SortNo, IsInUse, Attribute1) KEY (CodeNo, ItemNo) VALUES (?, ?, ?, ?, '1', ?)";
		sql(code, "TestOverdue", "1", "未逾期", "1", "01");
		sql(code, "TestOverdue", "2", "逾期", "2", "02");
		sql(code, "TestOverdue", "3", "逾期90天以上", "3", "03");
		sql(code, "TestAbility", "A", "充足", "1", "01");
		sql(code, "TestAbility", "B", "不足", "2", "04");
	}

	/** Starts a classification of a new due bill 10 days overdue; {due bill, classify serial, task}. */
	static String[] start() throws Exception {
		// A time-based bill number keeps each test's due bill, classification and tasks apart even
		// when the database is shared.
		String bill = unique("DB");
		dueBill(bill, "C1", "Customer One", "1010", 125000.5);
		// dueBill always writes OverdueDays 0; raising it to 10 makes model item 01 evaluate to
		// '2' instead of '1'.
		sql("UPDATE BUSINESS_DUEBILL SET OverdueDays=10 WHERE SerialNo=?", bill);
		// The response body carries the classification serial and the first flow task, and every
		// later call in a test is keyed by them.
		JsonObject body = ok("ClassifyFlowService.initFlow", "ca1", ORG, "{\"applyType\":\"ClassifyApply\",\"bizNo\":\"" + bill
				+ "\",\"accountMonth\":\"2026/11\",\"modelNo\":\"TM1\",\"resultType\":\"01\"}");
		return new String[] { bill, body.getString("classifySerialNo"), body.getString("taskSerialNo") };
	}

	/**
	 * c[0] is the due bill and c[1] the classification serial. datas travels as a JSON string
	 * inside the body, so its quotes are backslash-escaped, and null leaves the field out;
	 * {"02":"B"} is sent as "{\"02\":\"B\"}".
	 */
	static String data(String[] c, String datas) {
		return "{\"classifyObjectType\":\"BusinessDueBill\",\"classifyObjectNo\":\"" + c[0] + "\",\"classifySerialNo\":\"" + c[1] + "\""
				+ (datas == null ? "" : ",\"classifydatas\":\"" + datas.replace("\"", "\\\"") + "\"") + "}";
	}

	/** The row of the list whose field has the value, null when none. */
	static JsonObject row(Json list, String field, String value) {
		// Returns the first match of a linear scan; value must not be null, because equals is
		// called on it.
		for (JsonElement e : list.elementList())
			if (value.equals(e.getJson().getString(field)))
				return (JsonObject) e.getJson();
		return null;
	}

	@Test
	void classifiesSubmitsAndListsForApplicantAndApprover() throws Exception {
		String[] c = start();
		// Phase type 1010 selects applications still with the applicant, and the new one is picked
		// out by its classification serial.
		JsonObject apply = row(ok("ClassifyFlowService.getApplyList", "ca1", ORG,
				"{\"applyType\":\"ClassifyApply\",\"phaseType\":\"1010\",\"objectType\":\"ClassifyApply\"}").getJson("applyList"), "serialNo", c[1]);
		assertEquals(c[0], apply.getString("duebillNo"));
		assertEquals("流动资金贷款", apply.getString("businessTypeName"));
		// The currency name comes from the 'CNY' that dueBill writes into every bill.
		assertEquals("人民币", apply.getString("currencyName"));
		assertEquals("Applicant", apply.getString("operateUserName"));

		JsonObject sheet = ok("ClassifyFlowService.getClassifyData", "ca1", ORG, data(c, null));
		assertEquals("Customer One 流动资金贷款 2026/11", sheet.getString("classifyInfo"));
		JsonObject ability = row(sheet.getJson("classifydatalist"), "ItemNo", "02");
		// Item 02 has no ValueMethod, so it starts empty; its options are built from the
		// TestAbility code rows.
		assertEquals("", ability.getString("ItemValue"));
		assertTrue(ability.getString("valueCodeOptions").contains("<option value=\"B\">不足</option>"), ability.toString());

		JsonObject check = ok("ClassifyFlowService.submitCheck", "ca1", ORG, "{\"taskNo\":\"" + c[2] + "\"}");
		// While item 02 is still empty, the check fails with a message naming the classification,
		// and submit is refused with BIZE2000.
		assertFalse(check.getBoolean("passed"));
		assertTrue(check.getString("message").contains(c[1]), check.toString());
		assertEquals("BIZE2000", code(call("ClassifyFlowService.submit", "ca1", ORG, "{\"taskNo\":\"" + c[2] + "\"}")));

		// Supplying 02 = B makes the service also compute and store item 01 from the 10 overdue
		// days, which the next query reads back as '2'.
		JsonObject calc = ok("ClassifyFlowService.calcClassifyData", "ca1", ORG, data(c, "{\"02\":\"B\"}"));
		assertEquals("04", calc.getString("classifyResult"));
		assertEquals("可疑", calc.getString("classifyResultName"));
		assertEquals("2", value("SELECT ItemValue FROM CLASSIFY_DATA WHERE SerialNo=? AND ItemNo='01'", c[1]));
		assertEquals("04", ok("ClassifyFlowService.getClassifyModelResult", "ca1", ORG, "{\"classifySerialNo\":\"" + c[1] + "\"}")
				.getString("modeResult"));
		assertTrue(ok("ClassifyFlowService.submitCheck", "ca1", ORG, "{\"taskNo\":\"" + c[2] + "\"}").getBoolean("passed"));
		// cap1 does not hold the applicant's task, so both the check and the submit are expected
		// to refuse it (BIZE1005).
		assertFalse(ok("ClassifyFlowService.submitCheck", "cap1", ORG, "{\"taskNo\":\"" + c[2] + "\"}").getBoolean("passed"));
		assertEquals("BIZE1005", code(call("ClassifyFlowService.submit", "cap1", ORG, "{\"taskNo\":\"" + c[2] + "\"}")));

		// Once submitted, the final result is written to CLASSIFY_RECORD. A second submit of the
		// same task is refused with BIZE1802, and the application moves to the phase-1020 list.
		assertEquals("success", ok("ClassifyFlowService.submit", "ca1", ORG, "{\"taskNo\":\"" + c[2] + "\",\"phaseOpinion\":\"提交\"}")
				.getString("isSuccess"));
		assertEquals("04", value("SELECT FinallyResult FROM CLASSIFY_RECORD WHERE SerialNo=?", c[1]));
		assertEquals("BIZE1802", code(call("ClassifyFlowService.submit", "ca1", ORG, "{\"taskNo\":\"" + c[2] + "\"}")));
		assertTrue(row(ok("ClassifyFlowService.getApplyList", "ca1", ORG,
				"{\"applyType\":\"ClassifyApply\",\"phaseType\":\"1020\",\"objectType\":\"ClassifyApply\"}").getJson("applyList"), "serialNo", c[1]) != null);

		// The approver finds the application among unfinished tasks of ClassifyFlow phase 0020,
		// where the serial appears under cRSerialNo.
		JsonObject approve = row(ok("ClassifyFlowService.getApproveList", "cap1", ORG,
				"{\"flowNo\":\"ClassifyFlow\",\"phaseNo\":\"0020\",\"objectType\":\"ClassifyApply\",\"finishFlag\":\"N\"}").getJson("approveList"),
				"cRSerialNo", c[1]);
		assertEquals("可疑", approve.getString("finallyResultName"));
		assertEquals(c[0], approve.getString("duebillNo"));
		// The tree's selected node is expected to name the approval stage of the classification
		// flow.
		JsonObject tree = ok("CommonFlowService.getApproveMain", "cap1", ORG, "{\"approveType\":\"ApproveClassifyApply\"}");
		assertTrue(tree.getString("selectedNodeName").startsWith("风险分类认定流程--审批阶段"), tree.toString());
	}

	@Test
	void savesDataAndKeepsItWhenACalculationFails() throws Exception {
		String[] c = start();
		// Saving takes a list of ItemNo/ItemValue objects, while calculation takes a map keyed by
		// item number.
		ok("ClassifyFlowService.saveClassifyData", "ca1", ORG, data(c, "[{\"ItemNo\":\"02\",\"ItemValue\":\"A\"}]"));
		assertEquals("A", value("SELECT ItemValue FROM CLASSIFY_DATA WHERE SerialNo=? AND ItemNo='02'", c[1]));
		assertEquals("02", ok("ClassifyFlowService.calcClassifyData", "ca1", ORG, data(c, "{\"02\":\"A\"}")).getString("classifyResult"));
		// Copies the model result computed just before (02) into FinallyResult.
		ok("ClassifyFlowService.updateClassifyModelResult", "ca1", ORG, "{\"classifySerialNo\":\"" + c[1] + "\"}");
		assertEquals("02", value("SELECT FinallyResult FROM CLASSIFY_RECORD WHERE SerialNo=?", c[1]));

		// an item without a value fails the calculation: code 999, and the whole call is rolled back
		JsonObject failed = call("ClassifyFlowService.calcClassifyData", "ca1", ORG, data(c, "{\"02\":\"\"}"));
		assertEquals("999", code(failed));
		// Both the saved value A and the FirstResult 02 from the earlier calculation survive the
		// failed call.
		assertEquals("A", value("SELECT ItemValue FROM CLASSIFY_DATA WHERE SerialNo=? AND ItemNo='02'", c[1]));
		assertEquals("02", value("SELECT FirstResult FROM CLASSIFY_RECORD WHERE SerialNo=?", c[1]));
	}

	@Test
	void cancelsTheApplication() throws Exception {
		String[] c = start();
		// Cancelling is expected to remove the record, its item data and its flow tasks together.
		ok("ClassifyFlowService.cancelApply", "ca1", ORG, "{\"objectType\":\"ClassifyApply\",\"objectNo\":\"" + c[1] + "\"}");
		assertNull(value("SELECT SerialNo FROM CLASSIFY_RECORD WHERE SerialNo=?", c[1]));
		assertNull(value("SELECT SerialNo FROM CLASSIFY_DATA WHERE SerialNo=?", c[1]));
		assertNull(value("SELECT SerialNo FROM FLOW_TASK WHERE ObjectNo=?", c[1]));
	}
}
