/*
 * Stand-in for the vendor runtime's applicant view of a flow: what an applicant's list shows for an
 * apply type, read without a transaction through the JBO stand-in.
 * CODE_LIBRARY('ApplyType', applyType): Attribute1 = the list's object window (dono),
 * Attribute2 = the flow (FLOW_CATALOG gives its ObjectType and InitPhase), Attribute3 = the code
 * list of its buttons. Each button row (CODE_LIBRARY(Attribute3, ...), by SortNo) gives
 * {enabled (IsInUse = '1': "true", else "false"), Attribute1, Attribute2, ItemName (text),
 * ItemDescribe (tips), Attribute5 (action)}; its ItemAttribute, when set, lists the phase types
 * (comma-separated) it is shown for. The where clause filters FLOW_OBJECT rows with bound
 * parameters (:ApplyType, :PhaseType, :UserID).
 */
package com.velvora.biz.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;

public class ApplyManager {

	private String dono;
	private String flowNo;
	private String initPhase;
	private String objectType;
	private final String whereClause;
	private List<String[]> buttonArr;

	public ApplyManager(String applyType) throws JBOException {
		this(applyType, null, null);
	}

	public ApplyManager(String applyType, String phaseType) throws JBOException {
		this(applyType, phaseType, null);
	}

	public ApplyManager(String applyType, String phaseType, String userId) throws JBOException {
		BizObject apply = FlowService.code(null, "ApplyType", applyType);
		if (apply == null)
			throw new JBOException("Apply type " + applyType + " is not in CODE_LIBRARY ApplyType");
		dono = apply.getString("Attribute1");
		flowNo = apply.getString("Attribute2");
		BizObject flow = FlowService.empty(flowNo) ? null : FlowService.one(null, FlowService.CATALOG, "FlowNo=:FlowNo", "FlowNo", flowNo);
		if (flow != null) {
			initPhase = flow.getString("InitPhase");
			objectType = flow.getString("ObjectType");
		}
		whereClause = "O.ApplyType=:ApplyType" + (FlowService.empty(phaseType) ? "" : " and O.PhaseType=:PhaseType")
				+ (FlowService.empty(userId) ? "" : " and O.UserID=:UserID");
		buttonArr = buttons(apply.getString("Attribute3"), phaseType);
	}

	/** The buttons of the code list shown for the value (null when no list is configured). */
	static List<String[]> buttons(String codeNo, String value) throws JBOException {
		if (FlowService.empty(codeNo))
			return null;
		List<String[]> buttons = new ArrayList<String[]>();
		for (BizObject b : FlowService.list(null, FlowService.CODE, "CodeNo=:CodeNo order by SortNo, ItemNo", "CodeNo", codeNo)) {
			String shownFor = b.getString("ItemAttribute");
			if (!FlowService.empty(shownFor) && !FlowService.empty(value) && !Arrays.asList(shownFor.replace(" ", "").split(",")).contains(value))
				continue;
			buttons.add(new String[] { "1".equals(b.getString("IsInUse")) ? "true" : "false", b.getString("Attribute1"),
					b.getString("Attribute2"), b.getString("ItemName"), b.getString("ItemDescribe"), b.getString("Attribute5") });
		}
		return buttons;
	}

	public String getDono() {
		return dono;
	}

	public String getFlowNo() {
		return flowNo;
	}

	public String getInitPhase() {
		return initPhase;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public List<String[]> getButtonArr() {
		return buttonArr;
	}
}
