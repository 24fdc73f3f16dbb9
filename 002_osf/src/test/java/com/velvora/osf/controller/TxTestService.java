package com.velvora.osf.controller;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.osf.ExecuteResult;
import com.velvora.osf.message.ServiceMessage2;

/**
 * Service of osf/osf_jbotest.xml: writes a LOAN_ITEM row in its transaction, then ends as the
 * request's outcome says (ok, error or throw).
 */
public class TxTestService {
	public ExecuteResult write(JBOTransaction tx, ServiceMessage2 req, ServiceMessage2 res) throws Exception {
		BizObjectManager m = JBOFactory.getFactory().getManager("jbo.test.LOAN_ITEM", tx);
		BizObject o = m.newObject();
		o.setAttributeValue("ITEM_NO", req.getBody().getString("itemNo"));
		o.setAttributeValue("NAME", "written");
		m.saveObject(o);
		String outcome = req.getBody().getString("outcome");
		if ("throw".equals(outcome))
			throw new IllegalStateException("failed after the write");
		return "error".equals(outcome) ? ExecuteResult.createResult("77", "refused") : ExecuteResult.createOkResult();
	}
}
