/*
 * Stand-in for the vendor runtime's business process context: what a business process handler
 * works with (operation context, transaction, manager, user and organisation) and the errors it
 * reports.
 */
package com.velvora.awe.ow;

import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.OperationContext;

public class BusinessProcessContext {

	public String errors;

	private OperationContext appContext;
	private JBOTransaction transaction;
	private BizObjectManager manager;
	private String orgId;
	private String userId;

	public void setAppContext(OperationContext appContext) {
		this.appContext = appContext;
	}

	public void setTransaction(JBOTransaction transaction) {
		this.transaction = transaction;
	}

	public void setManager(BizObjectManager manager) {
		this.manager = manager;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
