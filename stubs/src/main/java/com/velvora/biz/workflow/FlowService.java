/*
 * Stand-in for the vendor runtime's workflow engine: moves a business object through the phases
 * its flow defines, on the tables through the JBO stand-in, in the caller's transaction.
 * - CODE_LIBRARY('ApplyType', applyType).Attribute2 names the flow; FLOW_CATALOG(FlowNo) gives
 *   FlowName, ObjectType and InitPhase; FLOW_MODEL(FlowNo, PhaseNo) gives each phase: PhaseName,
 *   PhaseType, PhaseChoice (choices, comma-separated), NextPhase (a phase number, or
 *   "choice=phase;...;phase": the entry whose choice equals the opinion, else the one without
 *   "="; empty: the phase is final), PhaseUsers (user ids, comma-separated, or a JBO QL select over
 *   jbo.sys.USER_INFO with :UserID and :OrgID of the committing task), PhaseAttribute,
 *   MeetingFlag and JoinFlag ('1': meeting phase, countersign phase).
 * - FLOW_OBJECT holds one row per (ObjectType, ObjectNo): the applicant and the current phase.
 *   FLOW_TASK holds one row per user and phase visit; a task is open while EndTime is NULL.
 *   FlowState: NORMAL; INPOOL (offered to several users), NOTSELECT (another user fetched it);
 *   UNVOTED/VOTED (countersign: the phase moves on when the last one commits); COLLECT (meeting
 *   task ended). RelativeSerialNo: the task that created it; AssignedTaskNo: the task that
 *   assigned it; RecommitTaskNo: after a return with recommit, the task it goes straight back to.
 * - commitAction closes the task and opens the next phase's tasks for the users phaseAction names
 *   (comma-separated), else for the phase's PhaseUsers; several users share a pool (INPOOL), or
 *   countersign on a JoinFlag phase (UNVOTED). Entering a final phase records it on FLOW_OBJECT
 *   and creates no task.
 * Users and their organisations come from USER_INFO(UserID, UserName, BelongOrg) and
 * ORG_INFO(OrgID, OrgName, RelativeOrgID: the parent organisation).
 * Times are text "yyyy/MM/dd HH:mm:ss".
 */
package com.velvora.biz.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.DateX;
import com.velvora.are.sql.tools.DBKeyUtil;

public class FlowService {

	static final String TASK = "jbo.sys.FLOW_TASK";
	static final String OBJECT = "jbo.sys.FLOW_OBJECT";
	static final String MODEL = "jbo.sys.FLOW_MODEL";
	static final String CATALOG = "jbo.sys.FLOW_CATALOG";
	static final String CODE = "jbo.sys.CODE_LIBRARY";
	static final String USER = "jbo.sys.USER_INFO";
	static final String ORG = "jbo.sys.ORG_INFO";
	static final String OPEN = " (EndTime is null or EndTime='') ";

	static BizObjectManager manager(JBOTransaction tx, String cls) throws JBOException {
		return tx == null ? JBOFactory.getBizObjectManager(cls) : JBOFactory.getBizObjectManager(tx, cls);
	}

	/** A query with parameters given as name, value pairs. */
	static BizObjectQuery query(JBOTransaction tx, String cls, String ql, String... params) throws JBOException {
		BizObjectQuery q = manager(tx, cls).createQuery(ql);
		for (int i = 0; i + 1 < params.length; i += 2)
			q.setParameter(params[i], params[i + 1]);
		return q;
	}

	static BizObject one(JBOTransaction tx, String cls, String ql, String... params) throws JBOException {
		return query(tx, cls, ql, params).getSingleResult(false);
	}

	static List<BizObject> list(JBOTransaction tx, String cls, String ql, String... params) throws JBOException {
		return query(tx, cls, ql, params).getResultList(false);
	}

	static int update(JBOTransaction tx, String cls, String ql, String... params) throws JBOException {
		return query(tx, cls, ql, params).executeUpdate();
	}

	static BizObject code(JBOTransaction tx, String codeNo, String itemNo) throws JBOException {
		return one(tx, CODE, "CodeNo=:CodeNo and ItemNo=:ItemNo", "CodeNo", codeNo, "ItemNo", itemNo);
	}

	static BizObject phase(JBOTransaction tx, String flowNo, String phaseNo) throws JBOException {
		return one(tx, MODEL, "FlowNo=:FlowNo and PhaseNo=:PhaseNo", "FlowNo", flowNo, "PhaseNo", phaseNo);
	}

	static String now() {
		return DateX.format(new java.util.Date(), DateX.DATE_TIME_FORMAT);
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** The user's name, organisation and organisation name (nulls for an unknown user). */
	static String[] user(JBOTransaction tx, String userId) throws JBOException {
		BizObject u = empty(userId) ? null : one(tx, USER, "UserID=:UserID", "UserID", userId);
		String org = u == null ? null : u.getString("BelongOrg");
		BizObject o = empty(org) ? null : one(tx, ORG, "OrgID=:OrgID", "OrgID", org);
		return new String[] { u == null ? null : u.getString("UserName"), org, o == null ? null : o.getString("OrgName") };
	}

	static BizObject task(String taskNo, JBOTransaction tx) throws JBOException {
		BizObject t = empty(taskNo) ? null : one(tx, TASK, "SerialNo=:SerialNo", "SerialNo", taskNo);
		if (t == null)
			throw new JBOException("Flow task " + taskNo + " does not exist");
		return t;
	}

	private static BizObject openTask(String taskNo, JBOTransaction tx) throws JBOException {
		BizObject t = task(taskNo, tx);
		if (!empty(t.getString("EndTime")))
			throw new JBOException("Flow task " + taskNo + " has already been submitted");
		if ("NOTSELECT".equals(t.getString("FlowState")))
			throw new JBOException("Flow task " + taskNo + " was taken by another user");
		return t;
	}

	public Map<String, BizObject> initFlow(String applyType, String objectNo, String userId, JBOTransaction tx) throws Exception {
		BizObject apply = code(tx, "ApplyType", applyType);
		if (apply == null || empty(apply.getString("Attribute2")))
			throw new JBOException("Apply type " + applyType + " names no flow (CODE_LIBRARY ApplyType.Attribute2)");
		BizObject flow = one(tx, CATALOG, "FlowNo=:FlowNo", "FlowNo", apply.getString("Attribute2"));
		if (flow == null)
			throw new JBOException("Flow " + apply.getString("Attribute2") + " is not in FLOW_CATALOG");
		String objectType = flow.getString("ObjectType");
		if (one(tx, OBJECT, "ObjectType=:ObjectType and ObjectNo=:ObjectNo", "ObjectType", objectType, "ObjectNo", objectNo) != null)
			throw new JBOException(objectType + " " + objectNo + " is already in a flow");
		BizObject model = phase(tx, flow.getString("FlowNo"), flow.getString("InitPhase"));
		if (model == null)
			throw new JBOException("Initial phase " + flow.getString("InitPhase") + " of flow " + flow.getString("FlowNo") + " is not in FLOW_MODEL");
		String[] user = user(tx, userId);
		BizObjectManager om = manager(tx, OBJECT);
		BizObject o = om.newObject();
		o.setAttributeValue("ObjectType", objectType);
		o.setAttributeValue("ObjectNo", objectNo);
		o.setAttributeValue("ApplyType", applyType);
		o.setAttributeValue("FlowNo", flow.getString("FlowNo"));
		o.setAttributeValue("FlowName", flow.getString("FlowName"));
		o.setAttributeValue("PhaseNo", model.getString("PhaseNo"));
		o.setAttributeValue("PhaseName", model.getString("PhaseName"));
		o.setAttributeValue("PhaseType", model.getString("PhaseType"));
		o.setAttributeValue("UserID", userId);
		o.setAttributeValue("UserName", user[0]);
		o.setAttributeValue("OrgID", user[1]);
		o.setAttributeValue("OrgName", user[2]);
		o.setAttributeValue("InputDate", DateX.format(DateX.today()));
		om.saveObject(o);
		Map<String, BizObject> result = new HashMap<String, BizObject>();
		result.put("object", o);
		result.put("task", newTask(tx, o, model, userId, "NORMAL", null, null, null));
		return result;
	}

	/** Inserts an open task at the phase for the user, copying the flow fields from the flow object. */
	private static BizObject newTask(JBOTransaction tx, BizObject flowObject, BizObject model, String userId, String state,
			String relative, String assigned, String recommit) throws JBOException {
		String[] user = user(tx, userId);
		BizObjectManager tm = manager(tx, TASK);
		BizObject t = tm.newObject();
		t.setAttributeValue("SerialNo", DBKeyUtil.getSerialNo("FT"));
		for (String name : new String[] { "ObjectType", "ObjectNo", "ApplyType", "FlowNo", "FlowName" })
			t.setAttributeValue(name, flowObject.getString(name));
		t.setAttributeValue("PhaseNo", model.getString("PhaseNo"));
		t.setAttributeValue("PhaseName", model.getString("PhaseName"));
		t.setAttributeValue("PhaseType", model.getString("PhaseType"));
		t.setAttributeValue("UserID", userId);
		t.setAttributeValue("UserName", user[0]);
		t.setAttributeValue("OrgID", user[1]);
		t.setAttributeValue("OrgName", user[2]);
		t.setAttributeValue("BeginTime", now());
		t.setAttributeValue("FlowState", state);
		t.setAttributeValue("RelativeSerialNo", relative);
		t.setAttributeValue("AssignedTaskNo", assigned);
		t.setAttributeValue("RecommitTaskNo", recommit);
		tm.saveObject(t);
		return t;
	}

	private static BizObject flowObject(JBOTransaction tx, BizObject task) throws JBOException {
		BizObject o = one(tx, OBJECT, "ObjectType=:ObjectType and ObjectNo=:ObjectNo", "ObjectType", task.getString("ObjectType"),
				"ObjectNo", task.getString("ObjectNo"));
		if (o == null)
			throw new JBOException("No flow object for " + task.getString("ObjectType") + " " + task.getString("ObjectNo"));
		return o;
	}

	/** Records the phase as the flow object's current phase. */
	private static void moveObject(JBOTransaction tx, BizObject task, BizObject model) throws JBOException {
		update(tx, OBJECT, "update O set PhaseNo=:PhaseNo, PhaseName=:PhaseName, PhaseType=:PhaseType where ObjectType=:ObjectType and ObjectNo=:ObjectNo",
				"PhaseNo", model.getString("PhaseNo"), "PhaseName", model.getString("PhaseName"), "PhaseType", model.getString("PhaseType"),
				"ObjectType", task.getString("ObjectType"), "ObjectNo", task.getString("ObjectNo"));
	}

	/** The phase the task's flow goes to on this opinion, null when the task's phase is final. */
	static BizObject nextPhase(JBOTransaction tx, BizObject task, String phaseOpinion) throws JBOException {
		BizObject model = phase(tx, task.getString("FlowNo"), task.getString("PhaseNo"));
		if (model == null)
			throw new JBOException("Phase " + task.getString("PhaseNo") + " of flow " + task.getString("FlowNo") + " is not in FLOW_MODEL");
		String route = model.getString("NextPhase");
		if (empty(route))
			return null;
		String next = null;
		String opinion = phaseOpinion == null ? "" : phaseOpinion.trim();
		for (String entry : route.split(";")) {
			int eq = entry.indexOf('=');
			if (eq < 0 && next == null)
				next = entry.trim();
			else if (eq >= 0 && entry.substring(0, eq).trim().equals(opinion)) {
				next = entry.substring(eq + 1).trim();
				break;
			}
		}
		if (empty(next))
			throw new JBOException("Phase " + task.getString("PhaseNo") + " has no next phase for opinion " + opinion);
		BizObject n = phase(tx, task.getString("FlowNo"), next);
		if (n == null)
			throw new JBOException("Phase " + next + " of flow " + task.getString("FlowNo") + " is not in FLOW_MODEL");
		return n;
	}

	/** The users of a phase: its PhaseUsers list or the result of its PhaseUsers select. */
	static List<String> phaseUsers(JBOTransaction tx, BizObject model, BizObject task) throws JBOException {
		String spec = model.getString("PhaseUsers");
		if (empty(spec) || !spec.trim().toLowerCase().startsWith("select"))
			return split(spec);
		Set<String> users = new LinkedHashSet<String>();
		for (BizObject u : list(tx, USER, spec, "UserID", task.getString("UserID"), "OrgID", task.getString("OrgID")))
			users.add(u.getAttribute(0).getString());
		return new ArrayList<String>(users);
	}

	private static List<String> split(String users) {
		List<String> list = new ArrayList<String>();
		if (users != null)
			for (String u : users.split(","))
				if (!empty(u) && !list.contains(u.trim()))
					list.add(u.trim());
		return list;
	}

	private static String join(List<String> values) {
		StringBuilder b = new StringBuilder();
		for (String v : values)
			b.append(b.length() == 0 ? "" : ",").append(v);
		return b.toString();
	}

	/** Closes the task; the other open tasks of its phase visit that no one fetched are removed. */
	private static void close(JBOTransaction tx, BizObject task, String action, String opinion, String state) throws JBOException {
		update(tx, TASK, "update O set EndTime=:EndTime, PhaseAction=:PhaseAction, PhaseOpinion=:PhaseOpinion, PhaseChoice=:PhaseChoice, "
				+ "FlowState=:FlowState where SerialNo=:SerialNo", "EndTime", now(), "PhaseAction", action, "PhaseOpinion", opinion,
				"PhaseChoice", opinion, "FlowState", state, "SerialNo", task.getString("SerialNo"));
		update(tx, TASK, "delete from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo and PhaseNo=:PhaseNo and " + OPEN
				+ " and FlowState in ('INPOOL','NOTSELECT')", "ObjectType", task.getString("ObjectType"), "ObjectNo",
				task.getString("ObjectNo"), "PhaseNo", task.getString("PhaseNo"));
	}

	/** Opens the tasks of the phase for the users (several: a pool, or countersign on a join phase). */
	private static BizObject enter(JBOTransaction tx, BizObject task, BizObject model, List<String> users, String assigned, String recommit)
			throws JBOException {
		moveObject(tx, task, model);
		if (empty(model.getString("NextPhase")))
			return null;
		if (users.isEmpty())
			throw new JBOException("No user given or configured for phase " + model.getString("PhaseNo"));
		String state = users.size() == 1 ? "NORMAL" : "1".equals(model.getString("JoinFlag")) ? "UNVOTED" : "INPOOL";
		BizObject flowObject = flowObject(tx, task);
		BizObject first = null;
		for (String u : users) {
			BizObject t = newTask(tx, flowObject, model, u, state, task.getString("SerialNo"), assigned, recommit);
			if (first == null)
				first = t;
		}
		return first;
	}

	public void commitAction(String taskNo, String phaseAction, String phaseOpinion, String assignedTaskNo, JBOTransaction tx) throws Exception {
		BizObject task = openTask(taskNo, tx);
		if ("UNVOTED".equals(task.getString("FlowState"))) {
			close(tx, task, phaseAction, phaseOpinion, "VOTED");
			if (one(tx, TASK, "ObjectType=:ObjectType and ObjectNo=:ObjectNo and PhaseNo=:PhaseNo and FlowState='UNVOTED' and " + OPEN,
					"ObjectType", task.getString("ObjectType"), "ObjectNo", task.getString("ObjectNo"), "PhaseNo", task.getString("PhaseNo")) != null)
				return;
		} else {
			close(tx, task, phaseAction, phaseOpinion, "INPOOL".equals(task.getString("FlowState")) ? "NORMAL" : task.getString("FlowState"));
		}
		String assigned = empty(assignedTaskNo) ? taskNo : assignedTaskNo;
		String recommit = task.getString("RecommitTaskNo");
		if (!empty(recommit)) {
			BizObject back = task(recommit, tx);
			List<String> users = new ArrayList<String>();
			users.add(back.getString("UserID"));
			enter(tx, task, phase(tx, back.getString("FlowNo"), back.getString("PhaseNo")), users, assigned, null);
			return;
		}
		BizObject next = nextPhase(tx, task, phaseOpinion);
		if (next == null)
			throw new JBOException("Flow task " + taskNo + " is at the final phase");
		List<String> users = split(phaseAction);
		enter(tx, task, next, users.isEmpty() ? phaseUsers(tx, next, task) : users, assigned, null);
	}

	public String getActionList(String taskNo, String phaseOpinion, JBOTransaction tx) throws Exception {
		BizObject task = task(taskNo, tx);
		BizObject next = nextPhase(tx, task, phaseOpinion);
		return next == null ? "" : join(phaseUsers(tx, next, task));
	}

	public String getNextPhaseAttr(JBOTransaction tx, String taskNo, String phaseOpinion) throws Exception {
		BizObject next = nextPhase(tx, task(taskNo, tx), phaseOpinion);
		return next == null || next.getString("PhaseAttribute") == null ? "" : next.getString("PhaseAttribute");
	}

	/** "PhaseNo@PhaseName@users": the users are phaseAction when given, else the phase's users. */
	public String getNextPhaseInfo(JBOTransaction tx, String taskNo, String phaseAction, String phaseOpinion) throws Exception {
		BizObject task = task(taskNo, tx);
		BizObject next = nextPhase(tx, task, phaseOpinion);
		if (next == null)
			return "";
		String users = empty(phaseAction) ? join(phaseUsers(tx, next, task)) : join(split(phaseAction.replace('@', ',')));
		return next.getString("PhaseNo") + "@" + next.getString("PhaseName") + "@" + users;
	}

	public String getCurPhaseNo(String objectNo, String objectType, JBOTransaction tx) throws Exception {
		BizObject o = one(tx, OBJECT, "ObjectType=:ObjectType and ObjectNo=:ObjectNo", "ObjectType", objectType, "ObjectNo", objectNo);
		return o == null ? null : o.getString("PhaseNo");
	}

	public String getUnfinishedTaskNo(String objectType, String objectNo, String flowNo, String phaseNo, String userId, JBOTransaction tx)
			throws Exception {
		String ql = "ObjectType=:ObjectType and ObjectNo=:ObjectNo and " + OPEN + " and FlowState<>'NOTSELECT'"
				+ (empty(flowNo) ? "" : " and FlowNo=:FlowNo") + (empty(phaseNo) ? "" : " and PhaseNo=:PhaseNo")
				+ (empty(userId) ? "" : " and UserID=:UserID") + " order by SerialNo desc";
		BizObject t = one(tx, TASK, ql, "ObjectType", objectType, "ObjectNo", objectNo, "FlowNo", flowNo, "PhaseNo", phaseNo, "UserID", userId);
		return t == null ? null : t.getString("SerialNo");
	}

	/** Whether an opinion has been signed for the task (a FLOW_OPINION row). */
	public boolean isSignOpinion(String taskNo, JBOTransaction tx) throws Exception {
		task(taskNo, tx);
		return one(tx, "jbo.sys.FLOW_OPINION", "SerialNo=:SerialNo", "SerialNo", taskNo) != null;
	}

	public String isMeeting(String flowNo, String phaseNo, JBOTransaction tx) throws Exception {
		BizObject model = phase(tx, flowNo, phaseNo);
		if (model == null)
			throw new JBOException("Phase " + phaseNo + " of flow " + flowNo + " is not in FLOW_MODEL");
		return "1".equals(model.getString("MeetingFlag")) ? "YES" : "NO";
	}

	public void endMeetingTask(String taskNo, JBOTransaction tx) throws Exception {
		BizObject task = openTask(taskNo, tx);
		if (!"YES".equals(isMeeting(task.getString("FlowNo"), task.getString("PhaseNo"), tx)))
			throw new JBOException("Flow task " + taskNo + " is not at a meeting phase");
		update(tx, TASK, "update O set EndTime=:EndTime, FlowState='COLLECT' where SerialNo=:SerialNo", "EndTime", now(), "SerialNo", taskNo);
	}

	public String coundContinue(String taskNo, JBOTransaction tx) throws Exception {
		BizObject t = empty(taskNo) ? null : one(tx, TASK, "SerialNo=:SerialNo", "SerialNo", taskNo);
		if (t == null)
			return "流程任务" + taskNo + "不存在";
		if (!empty(t.getString("EndTime")))
			return "流程任务" + taskNo + "已经提交";
		if ("NOTSELECT".equals(t.getString("FlowState")))
			return "流程任务" + taskNo + "已被其他用户获取";
		return "yes";
	}

	public String isCommited(String taskNo, JBOTransaction tx) throws Exception {
		return empty(task(taskNo, tx).getString("EndTime")) ? "no" : "yes";
	}

	public String isReCommitBackTask(String taskNo, JBOTransaction tx) throws Exception {
		return empty(task(taskNo, tx).getString("RecommitTaskNo")) ? "no" : "yes";
	}

	public String isJoinNode(String taskNo, String phaseAction, String phaseOpinion, JBOTransaction tx) throws Exception {
		BizObject next = nextPhase(tx, task(taskNo, tx), phaseOpinion);
		return next != null && "1".equals(next.getString("JoinFlag")) ? "yes" : "no";
	}

	/** The next phase's users; when it has none, the users of the task user's organisation or the nearest parent that has some. */
	public String getJoinUser(String taskNo, String phaseAction, String phaseOpinion, JBOTransaction tx) throws Exception {
		BizObject task = task(taskNo, tx);
		BizObject next = nextPhase(tx, task, phaseOpinion);
		List<String> users = next == null ? new ArrayList<String>() : phaseUsers(tx, next, task);
		Set<String> seen = new LinkedHashSet<String>();
		for (String org = task.getString("OrgID"); users.isEmpty() && !empty(org) && seen.add(org);) {
			for (BizObject u : list(tx, USER, "select UserID from O where BelongOrg=:OrgID order by UserID", "OrgID", org))
				users.add(u.getString("UserID"));
			BizObject o = one(tx, ORG, "OrgID=:OrgID", "OrgID", org);
			org = o == null ? null : o.getString("RelativeOrgID");
		}
		return join(users);
	}

	/** Withdraws the user's last submitted task of the object while the tasks it opened are untouched. */
	public String takeBack(String objectNo, String objectType, String flowNo, String userId, JBOTransaction tx) throws Exception {
		BizObject last = one(tx, TASK, "ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo and UserID=:UserID and EndTime is not null"
				+ " and EndTime<>'' order by SerialNo desc", "ObjectType", objectType, "ObjectNo", objectNo, "FlowNo", flowNo, "UserID", userId);
		if (last == null)
			return "没有可以收回的任务";
		List<BizObject> after = list(tx, TASK, "RelativeSerialNo=:SerialNo", "SerialNo", last.getString("SerialNo"));
		if (after.isEmpty())
			return "任务" + last.getString("SerialNo") + "之后没有可以收回的任务";
		for (BizObject t : after)
			if (!empty(t.getString("EndTime")) || one(tx, "jbo.sys.FLOW_OPINION", "SerialNo=:SerialNo", "SerialNo", t.getString("SerialNo")) != null)
				return "下一阶段已经处理，不能收回";
		update(tx, TASK, "delete from O where RelativeSerialNo=:SerialNo", "SerialNo", last.getString("SerialNo"));
		update(tx, TASK, "update O set EndTime=null, PhaseAction=null, PhaseOpinion=null, PhaseChoice=null where SerialNo=:SerialNo",
				"SerialNo", last.getString("SerialNo"));
		moveObject(tx, last, phase(tx, last.getString("FlowNo"), last.getString("PhaseNo")));
		return "0";
	}

	/** Returns the open task to the task that opened it; not from the flow's initial phase. */
	public String backStep(String taskNo, JBOTransaction tx) throws Exception {
		BizObject task = openTask(taskNo, tx);
		String previous = task.getString("RelativeSerialNo");
		BizObject flow = one(tx, CATALOG, "FlowNo=:FlowNo", "FlowNo", task.getString("FlowNo"));
		if (empty(previous) || flow != null && task.getString("PhaseNo").equals(flow.getString("InitPhase")))
			return "流程任务" + taskNo + "已在发起阶段，不能退回";
		returnTo(tx, task, task(previous, tx), null);
		return "0";
	}

	private static void returnTo(JBOTransaction tx, BizObject task, BizObject target, String recommit) throws JBOException {
		close(tx, task, "back", null, task.getString("FlowState"));
		List<String> users = new ArrayList<String>();
		users.add(target.getString("UserID"));
		enter(tx, task, phase(tx, target.getString("FlowNo"), target.getString("PhaseNo")), users, task.getString("SerialNo"), recommit);
	}

	/** Returns the task to returnPoint: a finished task's SerialNo, or a phase number (its latest finished task). */
	public void returnTask(String taskNo, String returnPoint, String recommitTaskNo, JBOTransaction tx) throws Exception {
		BizObject task = openTask(taskNo, tx);
		BizObject target = empty(returnPoint) ? null : one(tx, TASK, "SerialNo=:SerialNo and ObjectNo=:ObjectNo", "SerialNo", returnPoint,
				"ObjectNo", task.getString("ObjectNo"));
		if (target == null && !empty(returnPoint))
			target = one(tx, TASK, "ObjectType=:ObjectType and ObjectNo=:ObjectNo and PhaseNo=:PhaseNo and EndTime is not null order by SerialNo desc",
					"ObjectType", task.getString("ObjectType"), "ObjectNo", task.getString("ObjectNo"), "PhaseNo", returnPoint);
		if (target == null)
			throw new JBOException("No finished task at " + returnPoint + " to return flow task " + taskNo + " to");
		returnTo(tx, task, target, empty(recommitTaskNo) ? null : recommitTaskNo);
	}

	/** Sends the task back to the initial task's user for more material; the resubmission comes straight back. */
	public void returnSupply(String taskNo, String initTaskNo, JBOTransaction tx) throws Exception {
		BizObject task = openTask(taskNo, tx);
		returnTo(tx, task, task(initTaskNo, tx), taskNo);
	}

	public void delete(String objectNo, String objectType, JBOTransaction tx) throws Exception {
		for (BizObject t : list(tx, TASK, "select SerialNo from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo", "ObjectType",
				objectType, "ObjectNo", objectNo))
			update(tx, "jbo.sys.FLOW_OPINION", "delete from O where SerialNo=:SerialNo", "SerialNo", t.getString("SerialNo"));
		update(tx, TASK, "delete from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo", "ObjectType", objectType, "ObjectNo", objectNo);
		update(tx, OBJECT, "delete from O where ObjectType=:ObjectType and ObjectNo=:ObjectNo", "ObjectType", objectType, "ObjectNo", objectNo);
	}

	/** Takes the user's oldest pooled task of the phase; the others of that pool become NOTSELECT. Null when none. */
	public String fetchTask(String userId, String flowNo, String phaseNo, JBOTransaction tx) throws Exception {
		BizObject t = one(tx, TASK, "UserID=:UserID and FlowNo=:FlowNo and PhaseNo=:PhaseNo and FlowState='INPOOL' and " + OPEN
				+ " order by SerialNo", "UserID", userId, "FlowNo", flowNo, "PhaseNo", phaseNo);
		if (t == null)
			return null;
		update(tx, TASK, "update O set FlowState='NOTSELECT' where ObjectType=:ObjectType and ObjectNo=:ObjectNo and PhaseNo=:PhaseNo and "
				+ "FlowState='INPOOL' and " + OPEN + " and SerialNo<>:SerialNo", "ObjectType", t.getString("ObjectType"), "ObjectNo",
				t.getString("ObjectNo"), "PhaseNo", phaseNo, "SerialNo", t.getString("SerialNo"));
		update(tx, TASK, "update O set FlowState='NORMAL' where SerialNo=:SerialNo", "SerialNo", t.getString("SerialNo"));
		return t.getString("SerialNo");
	}

	/** Puts a fetched task of the phase back into its pool. */
	public void returnTaskToPool(String objectNo, String objectType, String phaseNo, String flowNo, JBOTransaction tx) throws Exception {
		String where = "ObjectType=:ObjectType and ObjectNo=:ObjectNo and FlowNo=:FlowNo and PhaseNo=:PhaseNo and " + OPEN;
		if (one(tx, TASK, where + " and FlowState='NOTSELECT'", "ObjectType", objectType, "ObjectNo", objectNo, "FlowNo", flowNo,
				"PhaseNo", phaseNo) == null)
			throw new JBOException("No fetched pool task of " + objectType + " " + objectNo + " at phase " + phaseNo);
		update(tx, TASK, "update O set FlowState='INPOOL' where " + where + " and FlowState in ('NORMAL','NOTSELECT')", "ObjectType",
				objectType, "ObjectNo", objectNo, "FlowNo", flowNo, "PhaseNo", phaseNo);
	}
}
