/*
 * Stand-in for the vendor runtime's approver view of a flow: what an approver's task list shows for
 * an approve type, read without a transaction through the JBO stand-in.
 * CODE_LIBRARY('ApproveType', approveType): ItemAttribute = the object type, Attribute1 = the
 * list's object window (dono), Attribute3 = the code list of its buttons (rows as in
 * ApplyManager; ItemAttribute lists the phase numbers a button is shown for). The where clause
 * filters the user's FLOW_TASK rows of the flow and phase with bound parameters (:FlowNo,
 * :PhaseNo, :UserID), finished (finishFlag "Y") or open ones.
 */
package com.velvora.biz.workflow;

import java.util.List;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;

public class ApproveManager {

	private final String dono;
	private final String objectType;
	private final String whereClause;
	private final List<String[]> buttonArr;

	public ApproveManager(String approveType, String flowNo, String phaseNo, String finishFlag, String userId) throws JBOException {
		BizObject approve = FlowService.code(null, "ApproveType", approveType);
		if (approve == null)
			throw new JBOException("Approve type " + approveType + " is not in CODE_LIBRARY ApproveType");
		dono = approve.getString("Attribute1");
		objectType = approve.getString("ItemAttribute");
		whereClause = "O.FlowNo=:FlowNo and O.PhaseNo=:PhaseNo and O.UserID=:UserID and "
				+ ("Y".equalsIgnoreCase(finishFlag) ? "O.EndTime is not null" : "O.EndTime is null and O.FlowState<>'NOTSELECT'");
		buttonArr = ApplyManager.buttons(approve.getString("Attribute3"), phaseNo);
	}

	public String getDono() {
		return dono;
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
