/*
 * Tests the two opinion forms that sit over FLOW_OPINION. The @BeforeAll method first sets up the
 * classify and evaluate models through the sibling test classes. It then writes a catalog row and
 * column rows for each form through form, and asks the server to reload both services so later
 * calls can reach them. The classify test starts a classification, computes it and checks what
 * getClassifyOpinion shows, before and after an opinion row exists. The evaluate test reads its
 * form, saves an adjusted rating and checks the copy in EVALUATE_RECORD.
 */
package com.velvora.app.als;

import static com.velvora.app.als.AlsServer.ok;
import static com.velvora.app.als.AlsServer.sql;
import static com.velvora.app.als.AlsServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvora.are.lang.json.Json;

/**
 * The opinion forms of the loan business: object windows of the test's own over FLOW_OPINION, one read by
 * ClassifyFlowService.getClassifyOpinion, one whose business process is SignEvaluateOpinionHandler.
 */
class OpinionFormsTest {

	@BeforeAll
	static void forms() throws Exception {
		// These set up the models once for the whole class; the tests then call start, data and
		// rating on the same classes.
		ClassifyFlowServiceTest.model();
		EvaluateFlowServiceTest.model();
		// The classify form filters on SerialNo only. Its last three columns end in "=", so form
		// stores them as virtual columns, and the service is expected to fill them, e.g.
		// InputUserName "Applicant".
		form("ALSClassifyOpinion", "O.SerialNo=:SerialNo", null, "SerialNo,OpinionNo,ObjectType,ObjectNo,CustomerID,CustomerName,"
				+ "BusinessCurrency,PhaseChoice,Balance,AccountMonth,PhaseOpinion,PhaseOpinion1,InputOrg,InputUser,InputTime,"
				+ "BusinessTypeName=,InputOrgName=,InputUserName=");
		// The evaluate form binds the four parameters TaskNo, ObjectType, ERSerialNo and ObjectNo,
		// which the evaluate test sends as its request body. BusinessProcess names the handler
		// that runs when the form is saved.
		form("ALSEvaluateOpinion", "O.SerialNo=:TaskNo and O.ObjectType=:ObjectType and O.ObjectNo=:ERSerialNo and O.CustomerID=:ObjectNo",
				"com.velvora.app.als.flow.SignEvaluateOpinionHandler", "SerialNo,OpinionNo,ObjectType,ObjectNo,CustomerID,CustomerName,"
						+ "AccountMonth,PhaseChoice,PhaseOpinion,PhaseOpinion1,PhaseOpinion2,PhaseOpinion3,BailSum,InputOrg,InputUser,InputTime,UpdateUser");
		// The catalog rows written above are only read by this reload, so it must come after both
		// form calls.
		ok("ow.OWService.reloadOWServices", "u", "o", "{\"donos\":\"ALSClassifyOpinion,ALSEvaluateOpinion\"}");
	}

	/** A form over FLOW_OPINION; a column written "Name=" is virtual (an empty literal). */
	static void form(String dono, String where, String process, String columns) throws Exception {
		// Clears earlier column rows so a rerun does not duplicate them; the catalog row is MERGEd
		// on DoNo for the same reason.
		sql("DELETE FROM DATAOBJECT_LIBRARY WHERE DoNo=?", dono);
		sql("MERGE INTO DATAOBJECT_CATALOG (DoNo, DoName, DoType, IsInUse, IsOSFService, JboClass, JboWhere, BusinessProcess) KEY (DoNo) "
				+ "VALUES (?, ?, '01', '1', '1', 'jbo.sys.FLOW_OPINION', ?, ?)", dono, dono, where, process);
		// Column index and sort number start at 10 and rise by one per name, so the order of names
		// in columns is the display order: SerialNo gets 10, OpinionNo 11.
		int i = 10;
		for (String c : columns.split(",")) {
			// "InputOrgName=" gives name InputOrgName; its actual name is then "''", an empty SQL
			// literal, instead of a table column.
			String name = c.replace("=", "");
			// BailSum is the one column typed number; every other column is string.
			sql("INSERT INTO DATAOBJECT_LIBRARY (DoNo, ColIndex, ColName, ColActualName, ColType, ColVisible, SortNo, IsInUse) "
					+ "VALUES (?, ?, ?, ?, ?, '1', ?, '1')", dono, String.valueOf(i), name, c.endsWith("=") ? "''" : name,
					"BailSum".equals(name) ? "number" : "string", String.valueOf(i));
			i++;
		}
	}

	@Test
	void classifyOpinionFormIsFilledFromTheClassification() throws Exception {
		// c[0] is the expected PhaseChoice, c[1] the classify object number and c[2] the task
		// number, which is also the form's SerialNo.
		String[] c = ClassifyFlowServiceTest.start();
		ok("ClassifyFlowService.calcClassifyData", "ca1", "CO1", ClassifyFlowServiceTest.data(c, "{\"02\":\"A\"}"));
		String request = "{\"dono\":\"ALSClassifyOpinion\",\"taskNo\":\"" + c[2] + "\",\"classifyObjectNo\":\"" + c[1]
				+ "\",\"classifyObjectType\":\"ClassifyApply\",\"resultType\":\"01\"}";
		Json form = ok("ClassifyFlowService.getClassifyOpinion", "ca1", "CO1", request).getJson("owresult");
		assertEquals(c[2], form.getString("SerialNo"));
		assertEquals("Applicant", form.getString("InputUserName"));
		assertEquals("Branch CO1", form.getString("InputOrgName"));
		assertEquals("Customer One", form.getString("CustomerName"));
		assertEquals(c[0], form.getString("PhaseChoice"));
		// Balance comes back as text with grouping and two decimals.
		assertEquals("125,000.50", form.getString("Balance"));
		assertEquals("02", form.getString("PhaseOpinion1"));

		// A stored opinion for the same task and object, with padded text. The second call is by
		// user cap1, yet it must show the stored InputUser ca1 and the trimmed text.
		sql("INSERT INTO FLOW_OPINION (SerialNo, OpinionNo, ObjectType, ObjectNo, PhaseOpinion, InputUser) VALUES (?, '1', 'ClassifyApply', ?, "
				+ "'  keep an eye on it  ', 'ca1')", c[2], c[1]);
		form = ok("ClassifyFlowService.getClassifyOpinion", "cap1", "CO1", request).getJson("owresult");
		assertEquals("ca1", form.getString("InputUser"));
		assertEquals("keep an eye on it", form.getString("PhaseOpinion"));
	}

	@Test
	void evaluateOpinionFormShowsTheRatingAndSavesTheAdjustedOne() throws Exception {
		// r[0] is the customer id, used as CustomerID and ObjectNo; r[1] is the evaluate record's
		// serial, used as ERSerialNo.
		String[] r = EvaluateFlowServiceTest.start();
		sql("MERGE INTO CUSTOMER_INFO (CustomerID, CustomerName) KEY (CustomerID) VALUES (?, 'Rated Customer')", r[0]);
		ok("EvaluateFlowService.calcEvaluate", "ea1", "EO1", EvaluateFlowServiceTest.rating(r, "{\"01\":\"70\",\"02\":\"60\"}"));
		// The flow task for this record gives the opinion's SerialNo, which the form binds as
		// TaskNo.
		String task = value("SELECT SerialNo FROM FLOW_TASK WHERE ObjectNo=?", r[1]);
		String params = "\"TaskNo\":\"" + task + "\",\"ERSerialNo\":\"" + r[1] + "\",\"ObjectNo\":\"" + r[0] + "\",\"ObjectType\":\"Customer\"";
		// The form is called directly by its dono, with the where parameters as the body.
		Json form = ok("ALSEvaluateOpinion.get", "ea1", "EO1", "{" + params + "}").getJson("owresult");
		assertEquals(task, form.getString("SerialNo"));
		assertEquals(r[1], form.getString("ObjectNo"));
		assertEquals("Rated Customer", form.getString("CustomerName"));
		assertEquals("Test rating model", form.getString("PhaseChoice"));
		assertEquals("66.00", form.getString("PhaseOpinion3"));
		assertEquals("BBB", form.getString("PhaseOpinion1"));

		// PhaseOpinion2 "A" and BailSum 75 are the adjusted result and score; novalid false asks
		// for validation on save.
		ok("ALSEvaluateOpinion.insert", "ea1", "EO1", "{" + params + ",\"owresult\":{\"SerialNo\":\"" + task + "\",\"OpinionNo\":\"1\","
				+ "\"ObjectType\":\"Customer\",\"ObjectNo\":\"" + r[1] + "\",\"CustomerID\":\"" + r[0] + "\",\"PhaseOpinion2\":\"A\","
				+ "\"BailSum\":75,\"InputOrg\":\"EO1\",\"InputTime\":\"2026/12/17\",\"novalid\":false}}");
		// Saving through the form's business process is expected to copy the adjusted values into
		// EVALUATE_RECORD: CognResult "A", CognScore "75.0", and CognDate equal to the opinion's
		// stored InputTime.
		assertEquals("A", value("SELECT CognResult FROM EVALUATE_RECORD WHERE SerialNo=?", r[1]));
		assertEquals("75.0", value("SELECT CognScore FROM EVALUATE_RECORD WHERE SerialNo=?", r[1]));
		assertEquals(value("SELECT InputTime FROM FLOW_OPINION WHERE SerialNo=?", task), value("SELECT CognDate FROM EVALUATE_RECORD WHERE SerialNo=?", r[1]));
	}
}
