/*
 * Exercises CommonFlowService on a flow seeded in @BeforeAll, where each test runs its own object
 * created through unique() and start(). The helpers wrap the common calls: submit asserts success,
 * task finds a user's open task at a phase, phase reads the current phase, and ask reads one
 * answer for a task. Tests go through starting, routing by opinion, the task pool, countersigning,
 * taking back, returning, opinions, meeting tasks and the menu descriptions. The stored flow state
 * is checked through direct queries on FLOW_OBJECT and FLOW_TASK.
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
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonObject;

/**
 * CommonFlowService over a flow of the test's own: 0010 applicant, 0020 review (rev1), 0030 a pool
 * (p1, p2), 0040 a countersign meeting (j1, j2), 1000 approved, 8000 rejected.
 */
class CommonFlowServiceTest {

	static final String ORG = "FO1";

	@BeforeAll
	static void flow() throws Exception {
		for (String u : new String[] { "fa1", "rev1", "p1", "p2", "j1", "j2" })
			user(u, "User " + u, ORG, "Branch FO1");
		// TestFlow serves object type TestObject and starts at phase 0010.
		sql("MERGE INTO FLOW_CATALOG (FlowNo, FlowName, ObjectType, InitPhase) KEY (FlowNo) VALUES ('TestFlow', 'Test flow', 'TestObject', '0010')");
		// In the phase rows, PhaseChoice lists the allowed opinions separated by commas. NextPhase
		// is either one phase or opinion=phase pairs, PhaseUsers lists the phase's users,
		// MeetingFlag and JoinFlag mark the countersign phase, and Attribute3 later comes back as
		// opinionRightType.
		String phase = "MERGE INTO FLOW_MODEL (FlowNo, PhaseNo, PhaseName, PhaseType, PhaseChoice, NextPhase, PhaseUsers, PhaseAttribute, "
				+ "MeetingFlag, JoinFlag, Attribute3) KEY (FlowNo, PhaseNo) VALUES ('TestFlow', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		sql(phase, "0010", "申请", "1010", "提交", "0020", null, null, "0", "0", null);
		// Review routes by opinion: 同意 goes on to 0030 and 否决 to 8000, which routesByTheOpinion
		// relies on.
		sql(phase, "0020", "审查", "1020", "同意,否决", "同意=0030;否决=8000", "rev1", "review", "0", "0", "all");
		// Two users on one phase form the pool that p1 and p2 claim from in
		// movesThroughReviewPoolAndCountersignToTheEnd.
		sql(phase, "0030", "审批", "1020", "同意", "0040", "p1,p2", null, "0", "0", null);
		sql(phase, "0040", "会签", "1020", "同意", "1000", "j1,j2", null, "1", "1", null);
		// Phase types 1040 and 1050 mark the two ends; FLOW_OBJECT is expected to hold 1050 after
		// a rejection.
		sql(phase, "1000", "批准", "1040", null, null, null, null, "0", "0", null);
		sql(phase, "8000", "否决", "1050", null, null, null, null, "0", "0", null);
		// The ApplyType and ApproveType rows link a menu type to its main tree code, object type,
		// list dono, flow and button set, which getApplyManager and getApproveManager return.
		String code = "MERGE INTO CODE_LIBRARY (CodeNo, ItemNo, ItemName, SortNo, IsInUse, ItemDescribe, ItemAttribute, Attribute1, Attribute2, "
				+ "Attribute3, Attribute5) KEY (CodeNo, ItemNo) VALUES (?, ?, ?, ?, '1', ?, ?, ?, ?, ?, ?)";
		sql(code, "ApplyType", "TestApply", "Test apply", "900", "TestApplyMain", "TestObject", "TestApplyList", "TestFlow", "ApplyButton", null);
		// Attribute5 becomes the value of the apply tree's item, as getApplyMain shows.
		sql(code, "TestApplyMain", "010", "待提交", "010", null, null, null, null, null, "PhaseType=1010");
		sql(code, "ApproveType", "TestApprove", "Test approve", "900", "TestApproveMain", "TestObject", "TestTaskList", "TestFlow", "ApproveButton", null);
		// TaskList@N and TaskList@Y are the approve tree's nodes for unfinished and finished
		// tasks.
		sql(code, "TestApproveMain", "N", null, "010", null, null, null, null, null, "TaskList@N");
		sql(code, "TestApproveMain", "Y", "已完成", "020", null, null, null, null, null, "TaskList@Y");
	}

	/** Starts a flow for a new object of the applicant; its first task. */
	static String start(String objectNo) throws Exception {
		// fa1 is the applicant, and the returned first task belongs to fa1 at phase 0010.
		return ok("CommonFlowService.initflow", "fa1", ORG, "{\"applyType\":\"TestApply\",\"objectNo\":\"" + objectNo + "\"}").getString("taskSerialNo");
	}

	static void submit(String user, String taskNo, String opinion) throws Exception {
		assertEquals("success", ok("CommonFlowService.submit", user, ORG, "{\"taskNo\":\"" + taskNo + "\",\"phaseOpinion\":\"" + opinion + "\"}")
				.getString("isSuccess"));
	}

	/**
	 * more is appended as it stands, so it must begin with a comma, e.g. ",\"phaseNo\":\"0030\"";
	 * an empty string gives a body of the three flow fields only.
	 */
	static String body(String objectNo, String more) {
		return "{\"objectType\":\"TestObject\",\"objectNo\":\"" + objectNo + "\",\"flowNo\":\"TestFlow\"" + more + "}";
	}

	static String task(String objectNo, String phaseNo, String userId) throws Exception {
		return ok("CommonFlowService.getUnfinishedTaskNo", userId, ORG, body(objectNo, ",\"phaseNo\":\"" + phaseNo + "\"")).getString("ftSerialNo");
	}

	/**
	 * The caller is "x", a user not seeded, and the opinion is fixed at 同意, so the tests expect
	 * these answers to depend on the task alone.
	 */
	static String ask(String method, String taskNo, String field) throws Exception {
		return ok("CommonFlowService." + method, "x", ORG, "{\"taskNo\":\"" + taskNo + "\",\"phaseOpinion\":\"同意\"}").getString(field);
	}

	static String phase(String objectNo) throws Exception {
		// Expected to be null once the application has been cancelled.
		return ok("CommonFlowService.getCurPhaseNo", "x", ORG, body(objectNo, "")).getString("curPhaseNo");
	}

	@Test
	void startsAFlowAndAnswersForItsLiveTask() throws Exception {
		String no = unique("T");
		String t = start(no);
		assertEquals("0010", phase(no));
		assertEquals(t, task(no, "0010", "fa1"));
		JsonObject choices = ok("CommonFlowService.getChoiceList", "fa1", ORG, "{\"taskNo\":\"" + t + "\"}");
		assertEquals("TestFlow", choices.getString("flowNo"));
		assertEquals("提交", choices.getJson("phaseChoices").getElement(0).getString());
		// With 提交 the next phase is given as phase@name@users: 0020@审查@rev1.
		JsonObject next = ok("CommonFlowService.getNextPhaseInfo", "fa1", ORG, "{\"taskNo\":\"" + t + "\",\"phaseOpinion\":\"提交\"}");
		assertEquals("0020@审查@rev1", next.getString("nextPhaseInfo"));
		assertEquals("rev1", ask("getActionList", t, "actionList"));
		assertEquals("review", ask("getNextPhaseAttr", t, "nextPhaseAttr"));
		assertEquals("no", ask("isCommited", t, "isCommited"));
		assertEquals("yes", ask("coundContinue", t, "coundContinue"));
		assertEquals("no", ask("isSignOpinion", t, "isSignOpinion"));
		// From 0010 the next phase 0020 has JoinFlag 0, so the answer is no; at 0030, whose next
		// phase 0040 has JoinFlag 1, the later test expects yes.
		assertEquals("no", ask("isJoinNode", t, "isJoinNode"));
		assertEquals("no", ask("isReCommitBackTask", t, "isReCommitBack"));
		assertEquals("rev1", ask("getJoinUser", t, "joinUserID"));
		// FLOW_OBJECT records the applicant who started the flow.
		assertEquals("fa1", value("SELECT UserID FROM FLOW_OBJECT WHERE ObjectNo=?", no));
	}

	@Test
	void refusesAMissingFieldAndASecondStart() throws Exception {
		// Without applyType the start is refused with BIZE1003.
		assertEquals("BIZE1003", code(call("CommonFlowService.initflow", "fa1", ORG, "{\"objectNo\":\"x\"}")));
		assertEquals("BIZE1003", code(call("CommonFlowService.getApplyManager", "fa1", ORG, "{}")));
		String no = unique("T");
		start(no);
		// A second start for the same object is refused, and the query after it shows that no
		// second task was created.
		assertNotEquals("0", code(call("CommonFlowService.initflow", "fa1", ORG, "{\"applyType\":\"TestApply\",\"objectNo\":\"" + no + "\"}")));
		assertEquals("1", value("SELECT COUNT(*) FROM FLOW_TASK WHERE ObjectNo=?", no));
	}

	@Test
	void movesThroughReviewPoolAndCountersignToTheEnd() throws Exception {
		String no = unique("T");
		String t = start(no);
		submit("fa1", t, "提交");
		assertEquals("yes", ask("isCommited", t, "isCommited"));
		String review = task(no, "0020", "rev1");
		// The first tree item holds current work; its sub-item counts one pending review and is
		// also the selected node.
		JsonObject tree = ok("CommonFlowService.getApproveMain", "rev1", ORG, "{\"approveType\":\"TestApprove\"}");
		Json current = tree.getJson("items").getElement(0).getJson().getJson("subItems");
		assertEquals("Test flow--审查 1 件", current.getElement(0).getJson().getString("subItemName"));
		assertEquals("Test flow--审查 1 件", tree.getString("selectedNodeName"));
		submit("rev1", review, "同意");

		// After review agrees, the 0030 task goes to the pool of p1 and p2, and p1's tree names it
		// with the pool suffix.
		String p1 = task(no, "0030", "p1");
		tree = ok("CommonFlowService.getApproveMain", "p1", ORG, "{\"approveType\":\"TestApprove\",\"flowNo\":\"TestFlow\",\"phaseNo\":\"0030\"}");
		assertTrue(tree.getString("selectedNodeName").endsWith("(其中任务池1件)"), tree.toString());
		// Fetching claims the pooled task for p1; p2's task then reports that another user holds
		// it (其他用户) until p1 returns it to the pool.
		assertEquals(p1, ok("CommonFlowService.fetchTask", "p1", ORG, "{\"flowNo\":\"TestFlow\",\"phaseNo\":\"0030\",\"userId\":\"p1\"}")
				.getString("ftSerialNo"));
		String p2 = value("SELECT SerialNo FROM FLOW_TASK WHERE ObjectNo=? AND UserID='p2'", no);
		assertTrue(ask("coundContinue", p2, "coundContinue").contains("其他用户"));
		ok("CommonFlowService.returnTaskToPool", "p1", ORG, body(no, ",\"phaseNo\":\"0030\""));
		assertEquals("yes", ask("coundContinue", p2, "coundContinue"));
		assertEquals(p2, ok("CommonFlowService.fetchTask", "p2", ORG, "{\"flowNo\":\"TestFlow\",\"phaseNo\":\"0030\",\"userId\":\"p2\"}")
				.getString("ftSerialNo"));
		assertEquals("yes", ask("isJoinNode", p2, "isJoinNode"));
		// When p2 submits, p1's unclaimed pool task is removed.
		submit("p2", p2, "同意");
		assertNull(value("SELECT SerialNo FROM FLOW_TASK WHERE ObjectNo=? AND UserID='p1'", no));

		// 0040 has MeetingFlag 1. After j1 the flow stays at 0040, and only j2's submit moves it
		// to 1000, leaving no open task.
		assertEquals("YES", ok("CommonFlowService.isMeeting", "j1", ORG, "{\"flowNo\":\"TestFlow\",\"phaseNo\":\"0040\"}").getString("isMeeting"));
		submit("j1", task(no, "0040", "j1"), "同意");
		assertEquals("0040", phase(no));
		submit("j2", task(no, "0040", "j2"), "同意");
		assertEquals("1000", phase(no));
		assertNull(value("SELECT SerialNo FROM FLOW_TASK WHERE ObjectNo=? AND EndTime IS NULL", no));

		// From 0030 the tasks that can be returned to are the two earlier phases, 0010 and 0020.
		Json returnable = ok("CommonFlowService.findReturnableTasks", "x", ORG, body(no, ",\"phaseNo\":\"0030\"")).getJson("taskList");
		assertEquals(2, returnable.size());
		assertTrue(returnable.toString().contains("\"0010\"") && returnable.toString().contains("\"0020\""), returnable.toString());
		// The second tree item lists finished work, which now includes rev1's review.
		tree = ok("CommonFlowService.getApproveMain", "rev1", ORG, "{\"approveType\":\"TestApprove\"}");
		assertTrue(tree.getJson("items").getElement(1).getJson().getJson("subItems").toString().contains("Test flow--审查"), tree.toString());
	}

	@Test
	void routesByTheOpinion() throws Exception {
		String no = unique("T");
		submit("fa1", start(no), "提交");
		String review = task(no, "0020", "rev1");
		// 再议 is not among the choices of 0020, so submitting it is refused before 否决 routes the
		// flow to 8000.
		assertNotEquals("0", code(call("CommonFlowService.submit", "rev1", ORG, "{\"taskNo\":\"" + review + "\",\"phaseOpinion\":\"再议\"}")));
		submit("rev1", review, "否决");
		assertEquals("8000", phase(no));
		assertEquals("1050", value("SELECT PhaseType FROM FLOW_OBJECT WHERE ObjectNo=?", no));
	}

	@Test
	void takesBackStepsBackAndReturns() throws Exception {
		String no = unique("T");
		String t = start(no);
		submit("fa1", t, "提交");
		// Taking back before the reviewer acts puts the flow at 0010 again and reuses the
		// applicant's original task t.
		assertEquals("0", code(call("CommonFlowService.takeBack", "fa1", ORG, body(no, ""))));
		assertEquals("0010", phase(no));
		assertEquals(t, task(no, "0010", "fa1"));
		submit("fa1", t, "提交");
		String review = task(no, "0020", "rev1");
		// A step back by the reviewer gives the applicant a new task at 0010. At 0010 there is no
		// earlier step, so backStep is refused, and p1, who holds no task on this object, cannot
		// take it back.
		assertEquals("0", code(call("CommonFlowService.backStep", "rev1", ORG, "{\"taskNo\":\"" + review + "\"}")));
		String again = task(no, "0010", "fa1");
		assertEquals("0010", phase(no));
		assertEquals("BIZE9999", code(call("CommonFlowService.backStep", "fa1", ORG, "{\"taskNo\":\"" + again + "\"}")));
		assertEquals("BIZE9999", code(call("CommonFlowService.takeBack", "p1", ORG, body(no, ""))));

		submit("fa1", again, "提交");
		review = task(no, "0020", "rev1");
		// With recommit true the applicant's new task is marked as a recommit after return.
		ok("CommonFlowService.returnTask", "rev1", ORG, "{\"taskNo\":\"" + review + "\",\"returnPoint\":\"0010\",\"recommit\":true}");
		String recommit = task(no, "0010", "fa1");
		assertEquals("yes", ask("isReCommitBackTask", recommit, "isReCommitBack"));
		submit("fa1", recommit, "提交");
		review = task(no, "0020", "rev1");
		// substring(1) drops the leading "{" of body(no, ""), so its fields join the same object
		// after taskNo: {"taskNo":"…","objectType":"TestObject",…}.
		ok("CommonFlowService.returnSupply", "rev1", ORG, "{\"taskNo\":\"" + review + "\"," + body(no, "").substring(1));
		String supply = task(no, "0010", "fa1");
		submit("fa1", supply, "提交");
		assertEquals("0020", phase(no));
		// A return for an object with no flow is refused with BIZE1001.
		assertEquals("BIZE1001", code(call("CommonFlowService.returnSupply", "rev1", ORG, "{\"taskNo\":\"x\",\"objectType\":\"TestObject\",\"objectNo\":\"none\"}")));
	}

	@Test
	void listsAndDeletesOpinionsAndCancels() throws Exception {
		String no = unique("T");
		String t = start(no);
		submit("fa1", t, "提交");
		String review = task(no, "0020", "rev1");
		// The opinion row's SerialNo is the review task. The value holds surrounding spaces and
		// the escaped text \r\n, and findOpinions is expected to return it trimmed with a real CR
		// LF.
		sql("INSERT INTO FLOW_OPINION (SerialNo, OpinionNo, ObjectType, ObjectNo, PhaseOpinion) VALUES (?, '1', 'TestObject', ?, ?)", review, no,
				" agree\\r\\nfine ");
		assertEquals("yes", ask("isSignOpinion", review, "isSignOpinion"));
		// Once the reviewer has signed an opinion, the applicant can no longer take the
		// application back.
		assertEquals("BIZE9999", code(call("CommonFlowService.takeBack", "fa1", ORG, body(no, ""))));
		Json opinions = ok("CommonFlowService.findOpinions", "x", ORG, body(no, ",\"phaseNo\":\"0020\"")).getJson("opinionList");
		assertEquals(1, opinions.size());
		JsonObject o = (JsonObject) opinions.getElement(0).getJson();
		assertEquals("agree\r\nfine", o.getString("phaseOpinion"));
		assertEquals("审查", o.getString("phaseName"));
		assertEquals("all", o.getString("opinionRightType"));
		ok("CommonFlowService.deleteOpinion", "x", ORG, "{\"serialNo\":\"" + review + "\",\"opinionNo\":\"1\"}");
		assertEquals("no", ask("isSignOpinion", review, "isSignOpinion"));

		// Cancelling removes the flow object, so the current phase reads null, and it removes
		// every task as well.
		ok("CommonFlowService.cancelApply", "fa1", ORG, body(no, ""));
		assertNull(phase(no));
		assertEquals("0", value("SELECT COUNT(*) FROM FLOW_TASK WHERE ObjectNo=?", no));
	}

	@Test
	void endsAMeetingTask() throws Exception {
		String no = unique("T");
		String t = start(no);
		// The SQL moves the first task to the countersign phase so that it can be ended as a
		// meeting task. Ending it sets FlowState COLLECT and an EndTime, and a second end is
		// refused.
		sql("UPDATE FLOW_TASK SET PhaseNo='0040' WHERE SerialNo=?", t);
		ok("CommonFlowService.endMeetingTask", "fa1", ORG, "{\"taskNo\":\"" + t + "\"}");
		assertEquals("COLLECT", value("SELECT FlowState FROM FLOW_TASK WHERE SerialNo=? AND EndTime IS NOT NULL", t));
		assertNotEquals("0", code(call("CommonFlowService.endMeetingTask", "fa1", ORG, "{\"taskNo\":\"" + t + "\"}")));
	}

	@Test
	void describesMenusAndManagers() throws Exception {
		// With phase type 1010 the manager returns three buttons, the first being initFlow;
		// without a phase type it returns four.
		JsonObject apply = ok("CommonFlowService.getApplyManager", "fa1", ORG, "{\"applyType\":\"TestApply\",\"phaseType\":\"1010\"}");
		assertEquals("TestApplyList", apply.getString("dono"));
		assertEquals("TestFlow", apply.getString("flowNo"));
		assertEquals("0010", apply.getString("initPhase"));
		assertEquals("TestObject", apply.getString("objectType"));
		assertEquals("O.ApplyType=:ApplyType and O.PhaseType=:PhaseType and O.UserID=:UserID", apply.getString("whereClause"));
		Json buttons = apply.getJson("buttonArr");
		assertEquals(3, buttons.size());
		assertEquals("initFlow", buttons.getElement(0).getJson().getString("action"));
		assertEquals(4, ok("CommonFlowService.getApplyManager", "fa1", ORG, "{\"applyType\":\"TestApply\"}").getJson("buttonArr").size());

		// finishFlag Y adds the condition on finished tasks to the approve list's where clause.
		JsonObject approve = ok("CommonFlowService.getApproveManager", "rev1", ORG,
				"{\"approveType\":\"TestApprove\",\"flowNo\":\"TestFlow\",\"phaseNo\":\"0020\",\"finishFlag\":\"Y\"}");
		assertEquals("TestTaskList", approve.getString("dono"));
		assertEquals("TestObject", approve.getString("objectType"));
		assertTrue(approve.getString("whereClause").endsWith("O.EndTime is not null"));
		assertEquals("submit", approve.getJson("buttonArr").getElement(1).getJson().getString("action"));

		Json items = ok("CommonFlowService.getApplyMain", "fa1", ORG, "{\"applyType\":\"TestApply\"}").getJson("items");
		assertEquals("PhaseType=1010", items.getElement(0).getJson().getString("value"));
		// A user with no tasks still gets the 当前工作 item but no selected node, while an unknown
		// approve type is refused.
		JsonObject tree = ok("CommonFlowService.getApproveMain", "nobody", ORG, "{\"approveType\":\"TestApprove\"}");
		assertEquals("当前工作", tree.getJson("items").getElement(0).getJson().getString("itemName"));
		assertEquals("", tree.getString("selectedNodeName"));
		assertNotEquals("0", code(call("CommonFlowService.getApproveMain", "x", ORG, "{\"approveType\":\"NoSuchType\"}")));
	}
}
