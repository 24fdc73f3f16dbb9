/*
 * Runs EvaluateFlowService on a rating model EM1 seeded once, with weighted items and a result
 * scale, on a new customer per test through start(). rating() builds the request bodies and embeds
 * the item values as an escaped JSON string, in the same way as the classification tests. One test
 * saves one item, calculates with the other, and checks that a failed calculation leaves stored
 * data unchanged. The other test covers deleting the rating period and cancelling the application.
 */
package com.velvora.app.als;

import static com.velvora.app.als.AlsServer.call;
import static com.velvora.app.als.AlsServer.code;
import static com.velvora.app.als.AlsServer.ok;
import static com.velvora.app.als.AlsServer.sql;
import static com.velvora.app.als.AlsServer.unique;
import static com.velvora.app.als.AlsServer.user;
import static com.velvora.app.als.AlsServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonObject;

/** EvaluateFlowService on the shipped CreditCogApply flow with a weighted two-item model of the test's own. */
class EvaluateFlowServiceTest {

	static final String ORG = "EO1";

	@BeforeAll
	static void model() throws Exception {
		user("ea1", "Rater", ORG, "Branch EO1");
		user("ea2", "Reviewer", ORG, "Branch EO1");
		// ResultScale gives each grade its lower score bound; the tests expect 86 to fall in AA,
		// at least 80 and below 90.
		sql("MERGE INTO EVALUATE_CATALOG (ModelNo, ModelName, ResultScale) KEY (ModelNo) VALUES ('EM1', 'Test rating model', 'AAA:90,AA:80,A:70,BBB:60,B:0')");
		// The weights add up to 1: 90 × 0.6 + 80 × 0.4 = 54 + 32 = 86, the score the test expects.
		sql("MERGE INTO EVALUATE_MODEL (ModelNo, ItemNo, ItemName, Weight) KEY (ModelNo, ItemNo) VALUES ('EM1', '01', '偿债能力', 0.6), "
				+ "('EM1', '02', '盈利能力', 0.4)");
	}

	/** Starts a rating of a new customer; {customer, rating serial}. */
	static String[] start() throws Exception {
		String customer = unique("C");
		JsonObject body = ok("EvaluateFlowService.initFlow", "ea1", ORG, "{\"objectType\":\"Customer\",\"objectNo\":\"" + customer
				+ "\",\"accountMonth\":\"2026/11\",\"modelNo\":\"EM1\",\"modelType\":\"01\",\"reportScope\":\"01\",\"reportStatus\":\"01\"}");
		// A new rating's first task is expected at phase 0010.
		assertEquals("0010", value("SELECT PhaseNo FROM FLOW_TASK WHERE SerialNo=?", body.getString("taskSerialNo")));
		return new String[] { customer, body.getString("evaluateSerialNo") };
	}

	static String rating(String[] r, String datas) {
		return "{\"evaluateObjectType\":\"Customer\",\"evaluateObjectNo\":\"" + r[0] + "\",\"evaluateSerialNo\":\"" + r[1] + "\""
				+ (datas == null ? "" : ",\"evaluatedatas\":\"" + datas.replace("\"", "\\\"") + "\"") + "}";
	}

	@Test
	void ratesFromTheSavedItemValues() throws Exception {
		String[] r = start();
		JsonObject sheet = ok("EvaluateFlowService.getEvaluateData", "ea1", ORG, rating(r, null));
		assertEquals(r[0] + " 2026/11 Test rating model", sheet.getString("evaluateInfo"));
		Json items = sheet.getJson("evaluatedatalist");
		assertEquals(2, items.size());
		assertEquals("偿债能力", items.getElement(0).getJson().getString("ItemName"));

		// Item 01 is saved first, and the calculation then gets only item 02, so the score
		// combines stored and supplied values.
		ok("EvaluateFlowService.saveEvaluateData", "ea1", ORG, rating(r, "[{\"ItemNo\":\"01\",\"ItemValue\":\"90\"}]"));
		JsonObject calc = ok("EvaluateFlowService.calcEvaluate", "ea1", ORG, rating(r, "{\"02\":\"80\"}"));
		assertEquals(86.0, ((Number) calc.getValue("evaluateScore")).doubleValue());
		assertEquals("AA", calc.getString("evaluateResult"));
		assertEquals("AA", value("SELECT EvaluateResult FROM EVALUATE_RECORD WHERE SerialNo=?", r[1]));

		// a value that is no number fails the calculation (999) and the call is rolled back
		JsonObject failed = call("EvaluateFlowService.calcEvaluate", "ea1", ORG, rating(r, "{\"01\":\"high\"}"));
		assertEquals("999", code(failed));
		// The failed response body still carries the earlier result AA, and the saved item 01
		// keeps 90.
		assertEquals("AA", failed.getJson("body").getString("evaluateResult"));
		assertEquals("90", value("SELECT ItemValue FROM EVALUATE_DATA WHERE SerialNo=? AND ItemNo='01'", r[1]));
	}

	@Test
	void deletesThePeriodAndCancelsTheApplication() throws Exception {
		String[] r = start();
		ok("EvaluateFlowService.deleteEvaluate", "ea1", ORG, rating(r, null));
		assertNull(value("SELECT SerialNo FROM EVALUATE_RECORD WHERE SerialNo=?", r[1]));
		// Deleting a rating that is already gone is expected to fail with 999.
		assertEquals("999", code(call("EvaluateFlowService.deleteEvaluate", "ea1", ORG, rating(r, null))));

		r = start();
		// Cancelling is expected to remove the record, its item data and the flow object keyed by
		// the rating serial.
		ok("EvaluateFlowService.cancelApply", "ea1", ORG, rating(r, null));
		assertNull(value("SELECT SerialNo FROM EVALUATE_RECORD WHERE SerialNo=?", r[1]));
		assertNull(value("SELECT SerialNo FROM EVALUATE_DATA WHERE SerialNo=?", r[1]));
		assertNull(value("SELECT ObjectNo FROM FLOW_OBJECT WHERE ObjectNo=?", r[1]));
	}
}
