/*
 * Tests the object-window services end to end. catalog builds OW_TEST_LOAN with four loans, a
 * Status code list and catalog rows for a list filtered by Batch, an info window whose Parent is
 * that list, and a grouped sum. It also adds the list's columns, one group, one column event and
 * one validator, then reloads services. Each test calls a service as user u1 of org o1 through
 * AlsServer.call and checks the response or the table. Tests change shared rows (L1, L4) and add
 * others (L5, L7, L9), so checks that depend on them read the expected value from the table.
 */
package com.velvora.osf.ow;

import static com.velvora.app.als.AlsServer.code;
import static com.velvora.app.als.AlsServer.sql;
import static com.velvora.app.als.AlsServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvora.app.als.AlsServer;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.ow.manager.OWFileSource;
import com.velvora.osf.ow.service.OWService;

/**
 * The object-window services as the program joins them: catalog rows of the test's own table,
 * made callable by ow.OWService.reloadOWServices, then called as JSON requests through the server
 * model with OWServiceController.
 */
class OWServicesTest {

	@BeforeAll
	static void catalog() throws Exception {
		// IF NOT EXISTS together with the DELETE lets a rerun start from the same four rows.
		sql("CREATE TABLE IF NOT EXISTS OW_TEST_LOAN (LoanNo VARCHAR(20) PRIMARY KEY, UpdateUser VARCHAR(20), CustomerName VARCHAR(80),"
				+ " Amount DOUBLE PRECISION, Status VARCHAR(2), Batch VARCHAR(20), InputUser VARCHAR(20))");
		sql("DELETE FROM OW_TEST_LOAN");
		// Batch B1 holds L1 (N, 100), L2 (C, 200) and L3 (N, 300); B2 holds only L4 (N, 400).
		sql("INSERT INTO OW_TEST_LOAN (LoanNo, CustomerName, Amount, Status, Batch) VALUES ('L1','Alice',100,'N','B1'),"
				+ " ('L2','Bob',200,'C','B1'), ('L3','Carol',300,'N','B1'), ('L4','Dan',400,'N','B2')");
		sql("MERGE INTO CODE_LIBRARY (CodeNo, ItemNo, ItemName, SortNo, IsInUse) KEY (CodeNo, ItemNo) VALUES"
				+ " ('OWTStatus','N','Normal','1','1'), ('OWTStatus','C','Closed','2','1')");
		// OWTLoanInfo gets no column rows of its own; its Parent is OWTLoanList.
		catalogRow("OWTLoanList", null, "O.Batch=:Batch", null);
		catalogRow("OWTLoanInfo", "OWTLoanList", "O.LoanNo=:LoanNo", null);
		// OWTSumList takes every row ("1=1"), groups by Batch and, through catalogRow, also orders
		// by Batch.
		catalogRow("OWTSumList", null, "1=1", "Batch");
		// Each entry is name, actual name, type, default value and index, which is also the sort
		// number. UpdateUser's "05" sorts it first. Status alone has a default ("N") and the code
		// list OWTStatus, and LoanNo alone is required.
		String[][] libs = { { "UpdateUser", "UpdateUser", "string", null, "05" }, { "LoanNo", "LoanNo", "string", null, "10" },
				{ "CustomerName", "CustomerName", "string", null, "20" }, { "Amount", "Amount", "number", null, "30" },
				{ "Status", "Status", "string", "N", "40" }, { "Batch", "Batch", "string", null, "50" },
				{ "InputUser", "InputUser", "string", null, "60" } };
		for (String[] l : libs)
			sql("INSERT INTO DATAOBJECT_LIBRARY (DoNo, ColIndex, ColName, ColActualName, ColHeader, ColType, ColDefaultValue, ColCheckFormat,"
					+ " ColEditSourceType, ColEditSource, ColVisible, ColRequired, SortNo, IsInUse) VALUES ('OWTLoanList', ?, ?, ?, ?, ?, ?, '1', ?, ?, '1', ?, ?, '1')",
					l[4], l[0], l[1], l[0] + " header", l[2], l[3], "Status".equals(l[0]) ? "Code" : null,
					"Status".equals(l[0]) ? "OWTStatus" : null, "LoanNo".equals(l[0]) ? "1" : "0", l[4]);
		// Total's actual name is the SQL expression sum(Amount), which only makes sense with the
		// Batch grouping.
		sql("INSERT INTO DATAOBJECT_LIBRARY (DoNo, ColIndex, ColName, ColActualName, ColType, SortNo, IsInUse) VALUES"
				+ " ('OWTSumList','1','Batch','Batch','string','1','1'), ('OWTSumList','2','Total','sum(Amount)','number','2','1')");
		sql("INSERT INTO DATAOBJECT_GROUP (DoNo, DockID, DockName, SortNo) VALUES ('OWTLoanList','01','Loan','1')");
		sql("INSERT INTO DATAOBJECT_COL_EVENT (DoNo, ColName, Event, Script) VALUES ('OWTLoanList','Amount','onchange','check()')");
		// Validators are keyed by name, not by dono, so catalogRow does not clear this one; it is
		// deleted here before being inserted again.
		sql("DELETE FROM DATAOBJECT_VALIDATE WHERE ValidatorName='OWTPositive'");
		sql("INSERT INTO DATAOBJECT_VALIDATE (ValidatorName, ValidatorType, ErrMsg, Regular) VALUES ('OWTPositive','JsRule','must be positive','^[0-9.]+$')");
		sql("INSERT INTO DATAOBJECT_COL_VALIDATE (DoNo, ColName, ValidatorName, IsInUse) VALUES ('OWTLoanList','Amount','OWTPositive','1')");

		// export_large writes under this root; the large-export test expects the zip under this
		// root plus "/u1/".
		System.setProperty("export.large.rootPath", Files.createTempDirectory("owexport").toFile().getAbsolutePath());
		// OWTLoanInfo and the rows made inside tests are not in this list, so the tests that use
		// them reload them first.
		ok("ow.OWService.reloadOWServices", "", "{\"donos\":\"OWTLoanList,OWTSumList\"}");
	}

	static void catalogRow(String dono, String parent, String where, String group) throws Exception {
		sql("DELETE FROM DATAOBJECT_LIBRARY WHERE DoNo=?", dono);
		sql("DELETE FROM DATAOBJECT_GROUP WHERE DoNo=?", dono);
		sql("DELETE FROM DATAOBJECT_COL_EVENT WHERE DoNo=?", dono);
		sql("DELETE FROM DATAOBJECT_COL_VALIDATE WHERE DoNo=?", dono);
		// JboOrder is the group column when one is given, otherwise LoanNo; the where text holds
		// named parameters such as :Batch.
		sql("MERGE INTO DATAOBJECT_CATALOG (DoNo, DoName, DoType, Parent, IsInUse, IsOSFService, JboClass, JboWhere, JboGroup, JboOrder)"
				+ " KEY (DoNo) VALUES (?, ?, '01', ?, '1', '1', 'jbo.test.OW_TEST_LOAN', ?, ?, ?)", dono, dono + " name", parent, where,
				group, group == null ? "LoanNo" : group);
	}

	/** The decoded response of the service for user u1 of org o1; appHead and body are JSON text. */
	static JsonObject call(String service, String appHead, String body) throws Exception {
		// The fixed user u1 is what insert and update are expected to write into InputUser and
		// UpdateUser.
		return AlsServer.call(service, "u1", "o1", appHead, body);
	}

	/** As call, asserting code "0"; the whole response. */
	static JsonObject ok(String service, String appHead, String body) throws Exception {
		JsonObject res = call(service, appHead, body);
		// On failure the whole response is the assertion message.
		assertEquals("0", code(res), res.toString());
		return res;
	}

	static Json owresult(JsonObject response) {
		// Rows or the single row sit under body.owresult.
		return response.getJson("body").getJson("owresult");
	}

	@Test
	void findPagesOrdersFiltersAndCounts() throws Exception {
		// Status filter N in B1 leaves L1 and L3, so totalRows is 2. Descending Amount with
		// maxRows 1 returns only L3 (300).
		JsonObject res = ok("OWTLoanList.find", "\"firstRow\":0,\"maxRows\":1,\"orderFields\":[{\"name\":\"Amount\",\"asc\":false}],"
				+ "\"filterFields\":[{\"name\":\"Status\",\"startValue\":\"N\",\"option\":0}]", "{\"Batch\":\"B1\"}");
		assertEquals(2, res.getJson("appHead").getInt("totalRows"));
		Json rows = owresult(res);
		assertEquals(1, rows.size());
		assertEquals("L3", ((Json) rows.getValue(0)).getString("LoanNo"));
		// Without Batch, the where parameter :Batch has no value and the call must fail.
		assertNotEquals("0", code(call("OWTLoanList.find", "", "{}")), "the where parameter Batch is required");
	}

	@Test
	void findGroupsBeforeOrdering() throws Exception {
		// With descending Batch, the first group is the greatest batch. Its Total is compared to a
		// live SUM because other tests change amounts.
		Json rows = owresult(ok("OWTSumList.find", "\"orderFields\":[{\"name\":\"Batch\",\"asc\":false}]", "{}"));
		Json first = (Json) rows.getValue(0);
		assertEquals(value("SELECT MAX(Batch) FROM OW_TEST_LOAN"), first.getString("Batch"));
		assertEquals(Double.valueOf(value("SELECT SUM(Amount) FROM OW_TEST_LOAN WHERE Batch=?", first.getString("Batch"))),
				((Number) first.getValue("Total")).doubleValue());
		assertTrue(first.getString("Batch").compareTo(((Json) rows.getValue(1)).getString("Batch")) > 0);
	}

	@Test
	void getReturnsARowOrANewOneWithDefaults() throws Exception {
		ok("ow.OWService.reloadOWServices", "", "{\"donos\":\"OWTLoanInfo\"}");
		// L2 has Status C, so the OWTStatus code list gives the label Closed.
		Json row = owresult(ok("OWTLoanInfo.get", "", "{\"LoanNo\":\"L2\"}"));
		assertEquals("Bob", row.getString("CustomerName"));
		assertEquals("Closed", row.getString("Status_LABEL"));
		// No row has LoanNo NONE, so get returns a new row: CustomerName is null and Status takes
		// its default "N".
		row = owresult(ok("OWTLoanInfo.get", "", "{\"LoanNo\":\"NONE\"}"));
		assertEquals(null, row.getString("CustomerName"));
		assertEquals("N", row.getString("Status"));
	}

	@Test
	void insertAddsAndRefusesADuplicateKey() throws Exception {
		ok("ow.OWService.reloadOWServices", "", "{\"donos\":\"OWTLoanInfo\"}");
		// The body sends no InputUser; the server is expected to fill it with u1.
		String body = "{\"LoanNo\":\"L9\",\"owresult\":{\"LoanNo\":\"L9\",\"CustomerName\":\"Eve\",\"Amount\":900,\"Batch\":\"B3\",\"novalid\":false}}";
		ok("OWTLoanInfo.insert", "", body);
		assertEquals("Eve", value("SELECT CustomerName FROM OW_TEST_LOAN WHERE LoanNo='L9'"));
		assertEquals("u1", value("SELECT InputUser FROM OW_TEST_LOAN WHERE LoanNo='L9'"));
		// The same key a second time must fail with code "99".
		assertEquals("99", code(call("OWTLoanInfo.insert", "", body)));
	}

	@Test
	void updateAndSaveChangeARow() throws Exception {
		ok("ow.OWService.reloadOWServices", "", "{\"donos\":\"OWTLoanInfo\"}");
		// Only the key and Amount are sent. The DOUBLE column reads back as "450.0".
		ok("OWTLoanInfo.update", "", "{\"owresult\":{\"LoanNo\":\"L4\",\"Amount\":450,\"novalid\":false}}");
		assertEquals("450.0", value("SELECT Amount FROM OW_TEST_LOAN WHERE LoanNo='L4'"));
		assertEquals("u1", value("SELECT UpdateUser FROM OW_TEST_LOAN WHERE LoanNo='L4'"), "UpdateUser is the first attribute");
		// save updates L4, which exists, even with novalid true, and inserts L7, which does not.
		ok("OWTLoanInfo.save", "", "{\"owresult\":{\"LoanNo\":\"L4\",\"CustomerName\":\"Dana\",\"novalid\":true}}");
		assertEquals("Dana", value("SELECT CustomerName FROM OW_TEST_LOAN WHERE LoanNo='L4'"));
		ok("OWTLoanInfo.save", "", "{\"LoanNo\":\"L7\",\"owresult\":{\"LoanNo\":\"L7\",\"CustomerName\":\"Gus\",\"novalid\":false}}");
		assertEquals("Gus", value("SELECT CustomerName FROM OW_TEST_LOAN WHERE LoanNo='L7'"));
	}

	@Test
	void saveAllAppliesOldAndNewValues() throws Exception {
		// each field is the JSON text {"oldValue":..,"newValue":..}; the key's old value finds the row
		JsonObject row = new JsonObject();
		// The key keeps its value; Amount, Status and Batch carry only a newValue.
		row.putElement("LoanNo", new JsonObject().putElement("oldValue", "L1").putElement("newValue", "L1").toString());
		row.putElement("CustomerName", new JsonObject().putElement("oldValue", "Alice").putElement("newValue", "Alicia").toString());
		row.putElement("Amount", new JsonObject().putElement("newValue", 150).toString());
		row.putElement("Status", new JsonObject().putElement("newValue", "N").toString());
		row.putElement("Batch", new JsonObject().putElement("newValue", "B1").toString());
		ok("OWTLoanList.saveall", "", new JsonObject().putElement("owresult", Json.createArray().putElement(row)).toString());
		assertEquals("Alicia", value("SELECT CustomerName FROM OW_TEST_LOAN WHERE LoanNo='L1'"));
		assertEquals("150.0", value("SELECT Amount FROM OW_TEST_LOAN WHERE LoanNo='L1'"));
	}

	@Test
	void exportReturnsRowsUpToItsMaximum() throws Exception {
		// B1 has three rows. With the maximum set to 2, the same export must fail; the finally
		// block resets it for later tests.
		assertEquals(3, owresult(ok("OWTLoanList.export", "", "{\"Batch\":\"B1\"}")).size());
		OWService.setExportMaxRow(2);
		try {
			assertEquals("99", code(call("OWTLoanList.export", "", "{\"Batch\":\"B1\"}")));
		} finally {
			OWService.setExportMaxRow(1000);
		}
	}

	@Test
	void exportLargeWritesAZippedWorkbookAndFinishesItsTask() throws Exception {
		JsonObject res = call("OWTLoanList.export_large", "", "{\"Batch\":\"B1\"}");
		String message = res.getJson("sysHead").getString("responseMessage");
		// The task id is the text after the last "为" in responseMessage.
		String taskId = message.substring(message.lastIndexOf("为") + 1);
		String flag = null;
		// Polls up to 100 times at 100 ms, about 10 seconds, until FinishFlag is "1".
		for (int i = 0; i < 100 && !"1".equals(flag); i++) {
			Thread.sleep(100);
			flag = value("SELECT FinishFlag FROM TASK_INFO WHERE SerialNo=?", taskId);
		}
		assertEquals("1", flag);
		// ActionParam holds the path of the zip file written by the task.
		String zip = value("SELECT ActionParam FROM TASK_INFO WHERE SerialNo=?", taskId);
		assertTrue(zip.startsWith(System.getProperty("export.large.rootPath") + "/u1/"), zip);
		try (ZipFile z = new ZipFile(zip)) {
			assertTrue(z.entries().nextElement().getName().endsWith(".xlsx"));
		}
	}

	@Test
	void metaListDescribesTheForm() throws Exception {
		Json body = ok("ow.OWService.getMetaList", "", "{\"dono\":\"OWTLoanList\"}").getJson("body");
		Json meta = body.getJson("metaList");
		assertEquals(8, meta.size(), "seven columns and customParam");
		// Index 1 is LoanNo because UpdateUser, index 05, comes first.
		Json loanNo = (Json) meta.getValue(1);
		assertEquals("LoanNo", loanNo.getString("colName"));
		assertEquals(Boolean.TRUE, loanNo.getValue("colRequired"));
		assertEquals("Loan", ((Json) body.getJson("groupList").getValue(0)).getString("groupTitle"));
		assertEquals("check()", ((Json) body.getJson("eventList").getValue(0)).getString("eventFun"));
		// The Status code list has two items, N and C.
		assertEquals(2, ((Json) body.getJson("codeList").getValue(0)).getJson("codeValues").size());
	}

	@Test
	void reloadRegistersNewCatalogRowsAndDropsHiddenOnes() throws Exception {
		// A new catalog row made after startup, with the same where as the list.
		catalogRow("OWTNewList", "OWTLoanList", "O.Batch=:Batch", null);
		ok("ow.OWService.reloadOWServices", "", "{\"donos\":\"OWTNewList\"}");
		assertEquals(value("SELECT COUNT(*) FROM OW_TEST_LOAN WHERE Batch='B1'"),
				String.valueOf(owresult(ok("OWTNewList.find", "", "{\"Batch\":\"B1\"}")).size()));
		// With IsOSFService set to '0', the next reload must remove the service, so find then
		// fails.
		sql("UPDATE DATAOBJECT_CATALOG SET IsOSFService='0' WHERE DoNo='OWTNewList'");
		ok("ow.OWService.reloadOWServices", "", "{\"donos\":\"OWTNewList\"}");
		assertNotEquals("0", code(call("OWTNewList.find", "", "{\"Batch\":\"B1\"}")));
		assertNotEquals("0", code(call("ow.OWService.reloadOWServices", "", "{}")), "donos is required");
	}

	@Test
	void owObjGivesFieldsGroupsAndRules() throws Exception {
		Json ow = ok("ow.OWViewService.getOWObj", "", "{\"dono\":\"OWTLoanList\"}").getJson("body").getJson("ow");
		// Seven library columns, one group row, and the OWTPositive rule on Amount as the first
		// rule.
		assertEquals(7, ow.getJson("fields").size());
		assertEquals(1, ow.getJson("groups").size());
		Json rule = (Json) ow.getJson("valids").getValue(0);
		assertEquals("must be positive", rule.getString("msg"));
		assertEquals("Amount", rule.getString("fieldName"));
	}

	@Test
	void catalogFilesGiveServicesToo() throws Exception {
		// OWTFileList has no catalog row in this class; its service comes from the metas
		// OWFileSource returns.
		for (ServiceMeta meta : new OWFileSource().getServiceMetas(ServiceManager.getManager()))
			ServiceManager.addService(meta);
		Json rows = owresult(ok("OWTFileList.find", "", "{\"Batch\":\"B1\"}"));
		assertEquals(value("SELECT COUNT(*) FROM OW_TEST_LOAN WHERE Batch='B1'"), String.valueOf(rows.size()));
		assertEquals(null, ((Json) rows.getValue(0)).getValue("Amount"), "only the file's columns");
	}

	@Test
	void aBusinessProcessOutsideOSFRunsItsOSFHandler() throws Exception {
		// The BusinessProcess names com.velvora.ow.OWTHandler, which is not a handler. The service
		// is expected to run com.velvora.osf.ow.OWTHandler, whose initDisplayForAdd sets Status
		// "H" on the new row in place of the default "N".
		catalogRow("OWTHandlerInfo", "OWTLoanList", "O.LoanNo=:LoanNo", null);
		sql("UPDATE DATAOBJECT_CATALOG SET BusinessProcess='com.velvora.ow.OWTHandler' WHERE DoNo='OWTHandlerInfo'");
		ok("ow.OWService.reloadOWServices", "", "{\"donos\":\"OWTHandlerInfo\"}");
		assertEquals("H", owresult(ok("OWTHandlerInfo.get", "", "{\"LoanNo\":\"NONE\"}")).getString("Status"));
	}

	@Test
	void findLeavesOutFieldsTheCatalogDoesNotKnow() throws Exception {
		// Rate is not a column of the list, so both its order and its filter must be dropped and
		// all B1 rows returned.
		Json rows = owresult(ok("OWTLoanList.find", "\"orderFields\":[{\"name\":\"Rate\",\"asc\":true}],"
				+ "\"filterFields\":[{\"name\":\"Rate\",\"startValue\":\"1\",\"option\":0}]", "{\"Batch\":\"B1\"}"));
		assertEquals(value("SELECT COUNT(*) FROM OW_TEST_LOAN WHERE Batch='B1'"), String.valueOf(rows.size()));
	}

	@Test
	void findDecodesFilterValuesOnceAndTakesAnEmptyInList() throws Exception {
		// L5 is alone in batch B5 and its name holds a "%". Decoding "Top%2010%25" once gives
		// exactly "Top 10%".
		sql("MERGE INTO OW_TEST_LOAN (LoanNo, CustomerName, Amount, Status, Batch) KEY (LoanNo) VALUES ('L5','Top 10%',500,'N','B5')");
		Json rows = owresult(ok("OWTLoanList.find", "\"filterFields\":[{\"name\":\"CustomerName\",\"startValue\":\"Top%2010%25\",\"option\":0}]",
				"{\"Batch\":\"B5\"}"));
		assertEquals("L5", ((Json) rows.getValue(0)).getString("LoanNo"));
		// Option 4 with no startValue must not exclude L5.
		assertEquals(1, owresult(ok("OWTLoanList.find", "\"filterFields\":[{\"name\":\"Status\",\"option\":4}]", "{\"Batch\":\"B5\"}")).size());
	}

	@Test
	void findWithoutAWhereFillsAFunctionWithoutArguments() throws Exception {
		// No where at all. Sep's actual name is a Java call with no arguments, and each row is
		// expected to carry its result.
		catalogRow("OWTAllList", null, null, null);
		sql("INSERT INTO DATAOBJECT_LIBRARY (DoNo, ColIndex, ColName, ColActualName, ColType, SortNo, IsInUse) VALUES"
				+ " ('OWTAllList','1','LoanNo','LoanNo','string','1','1'), ('OWTAllList','2','Sep','java.lang.System.lineSeparator()','string','2','1')");
		ok("ow.OWService.reloadOWServices", "", "{\"donos\":\"OWTAllList\"}");
		Json rows = owresult(ok("OWTAllList.find", "", "{}"));
		assertEquals(value("SELECT COUNT(*) FROM OW_TEST_LOAN"), String.valueOf(rows.size()));
		assertEquals(System.lineSeparator(), ((Json) rows.getValue(0)).getString("Sep"));
	}

	@Test
	void findLabelsCodesWithoutVirtualFields() throws Exception {
		Json rows = owresult(ok("OWTLoanList.find", "", "{\"Batch\":\"B1\"}"));
		// Rows are ordered by LoanNo, so index 1 in B1 is L2, and its Status label is read from
		// the code list.
		assertEquals("L2", ((Json) rows.getValue(1)).getString("LoanNo"));
		assertEquals("Closed", ((Json) rows.getValue(1)).getString("Status_LABEL"));
	}

	@Test
	void getFillsDefaultsOfAnyCheckFormat() throws Exception {
		// A second table with a DATE column. DueDate has a default and check format 3, Note a
		// default and no check format; both defaults must appear in the new row for D1.
		sql("CREATE TABLE IF NOT EXISTS OW_TEST_DUE (DueNo VARCHAR(20) PRIMARY KEY, DueDate DATE, Note VARCHAR(20))");
		sql("MERGE INTO DATAOBJECT_CATALOG (DoNo, DoName, DoType, IsInUse, IsOSFService, JboClass, JboWhere) KEY (DoNo)"
				+ " VALUES ('OWTDueInfo', 'Due', '01', '1', '1', 'jbo.test.OW_TEST_DUE', 'O.DueNo=:DueNo')");
		sql("DELETE FROM DATAOBJECT_LIBRARY WHERE DoNo='OWTDueInfo'");
		sql("INSERT INTO DATAOBJECT_LIBRARY (DoNo, ColIndex, ColName, ColActualName, ColType, ColDefaultValue, ColCheckFormat, SortNo, IsInUse) VALUES"
				+ " ('OWTDueInfo','1','DueNo','DueNo','string',NULL,'1','1','1'), ('OWTDueInfo','2','DueDate','DueDate','string','2024/01/31','3','2','1'),"
				+ " ('OWTDueInfo','3','Note','Note','string','none',NULL,'3','1')");
		ok("ow.OWService.reloadOWServices", "", "{\"donos\":\"OWTDueInfo\"}");
		Json row = owresult(ok("OWTDueInfo.get", "", "{\"DueNo\":\"D1\"}"));
		assertEquals("none", row.getString("Note"));
		assertEquals("2024/01/31", row.getString("DueDate"));
	}

	@Test
	void owObjSkipsARuleWhoseParameterIsEmpty() throws Exception {
		// The rule's pattern is the placeholder {Param1} and no parameter is given. OWTRuleList
		// therefore must report no rules.
		sql("MERGE INTO DATAOBJECT_VALIDATE (ValidatorName, ValidatorType, ErrMsg, Regular) KEY (ValidatorName) VALUES ('OWTParamRule','JsRule','by param','{Param1}')");
		sql("MERGE INTO DATAOBJECT_COL_VALIDATE (DoNo, ColName, ValidatorName, IsInUse) KEY (DoNo, ColName, ValidatorName) VALUES ('OWTRuleList','Amount','OWTParamRule','1')");
		assertEquals(0, ok("ow.OWViewService.getOWObj", "", "{\"dono\":\"OWTRuleList\"}").getJson("body").getJson("ow").getJson("valids").size());
	}

	@Test
	void aFailedSaveLogsItsCause() throws Exception {
		// Collects every record logged under com.velvora while the failing insert runs; the
		// handler is removed in finally.
		List<LogRecord> records = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) { records.add(r); }
			public void flush() {}
			public void close() {}
		};
		Logger logger = Logger.getLogger("com.velvora");
		logger.addHandler(handler);
		try {
			ok("ow.OWService.reloadOWServices", "", "{\"donos\":\"OWTLoanInfo\"}");
			// The Batch value is longer than the 20-character column, so the insert fails with
			// "99". A record with message "新增保存失败" and a thrown cause must be logged.
			String body = "{\"owresult\":{\"LoanNo\":\"L8\",\"Batch\":\"a batch name too long for the column\",\"novalid\":false}}";
			assertEquals("99", code(call("OWTLoanInfo.insert", "", body)));
		} finally {
			logger.removeHandler(handler);
		}
		assertTrue(records.stream().anyMatch(r -> "新增保存失败".equals(r.getMessage()) && r.getThrown() != null));
	}
}
