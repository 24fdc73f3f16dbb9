/*
 * Stand-in for the vendor runtime's workflow task: one FLOW_TASK row read through the JBO
 * stand-in, with the phase choices its FLOW_MODEL phase offers (PhaseChoice, comma-separated).
 * See FlowService for the tables.
 */
package com.velvora.biz.workflow;

import java.util.ArrayList;
import java.util.List;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;

public class FlowTask {

	public String FlowNo;
	public String AssignedTaskNo;
	private final String phaseNo;
	private final JBOTransaction tx;

	/** Loads the task; an unknown task number is an error. */
	public FlowTask(String taskNo, JBOTransaction tx) throws JBOException {
		BizObject task = FlowService.task(taskNo, tx);
		this.tx = tx;
		FlowNo = task.getString("FlowNo");
		AssignedTaskNo = task.getString("AssignedTaskNo");
		phaseNo = task.getString("PhaseNo");
	}

	/** The choices of the task's phase, in their configured order. */
	public String[] getChoiceList() throws JBOException {
		BizObject model = FlowService.phase(tx, FlowNo, phaseNo);
		if (model == null)
			throw new JBOException("Phase " + phaseNo + " of flow " + FlowNo + " is not in FLOW_MODEL");
		List<String> choices = new ArrayList<String>();
		String all = model.getString("PhaseChoice");
		if (all != null)
			for (String c : all.split(","))
				if (!c.trim().isEmpty())
					choices.add(c.trim());
		return choices.toArray(new String[choices.size()]);
	}
}
