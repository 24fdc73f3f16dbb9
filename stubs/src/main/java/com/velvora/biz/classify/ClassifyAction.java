/*
 * Stand-in for the vendor runtime's risk classification actions: adding a classification record
 * with the items of its model, reading and confirming its model result, and reading the record
 * with its due bill, through the JBO stand-in (tables: see Classify).
 */
package com.velvora.biz.classify;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.DateX;
import com.velvora.are.sql.tools.DBKeyUtil;

public class ClassifyAction {

	/** Adds the record of the due bill (bizNo) and its model's items; returns its SerialNo. */
	public static String addClassify(JBOTransaction tx, String objectType, String bizNo, String accountMonth, String modelNo,
			String resultType, String userId, String orgId) throws JBOException {
		java.util.List<BizObject> items = Classify.query(tx, "jbo.app.CLASSIFY_MODEL", "ModelNo=:ModelNo order by ItemNo")
				.setParameter("ModelNo", modelNo).getResultList(false);
		if (items.isEmpty())
			throw new JBOException("Classification model " + modelNo + " has no items (CLASSIFY_MODEL)");
		String serialNo = DBKeyUtil.getSerialNo("CR");
		BizObjectManager m = JBOFactory.getBizObjectManager(tx, Classify.RECORD);
		BizObject r = m.newObject();
		r.setAttributeValue("SerialNo", serialNo);
		r.setAttributeValue("ObjectType", objectType);
		r.setAttributeValue("ObjectNo", bizNo);
		r.setAttributeValue("AccountMonth", accountMonth);
		r.setAttributeValue("ModelNo", modelNo);
		r.setAttributeValue("ResultType", resultType);
		r.setAttributeValue("UserID", userId);
		r.setAttributeValue("OrgID", orgId);
		r.setAttributeValue("InputDate", DateX.format(DateX.today()));
		m.saveObject(r);
		BizObjectManager dm = JBOFactory.getBizObjectManager(tx, Classify.DATA);
		for (BizObject item : items) {
			BizObject d = dm.newObject();
			d.setAttributeValue("SerialNo", serialNo);
			for (String name : new String[] { "ItemNo", "ItemName", "ValueCode", "ValueMethod" })
				d.setAttributeValue(name, item.getString(name));
			dm.saveObject(d);
		}
		return serialNo;
	}

	/** Confirms the suggested result: FinallyResult = SecondResult, FinishDate = today. */
	public static void UpdateClassifyModelResult(String serialNo, JBOTransaction tx) throws JBOException {
		BizObject r = Classify.record(null, serialNo, tx);
		Classify.query(tx, Classify.RECORD, "update O set FinallyResult=:FinallyResult, FinishDate=:FinishDate where SerialNo=:SerialNo")
				.setParameter("FinallyResult", r.getString("SecondResult")).setParameter("FinishDate", DateX.format(DateX.today()))
				.setParameter("SerialNo", serialNo).executeUpdate();
	}

	/** The model result (FirstResult); null or empty while not calculated. */
	public static String getClassifyModelResult(String serialNo, JBOTransaction tx) throws JBOException {
		return Classify.record(null, serialNo, tx).getString("FirstResult");
	}

	/** The record with its due bill's CustomerID, CustomerName, BusinessType, BusinessCurrency, Balance; null when none. */
	public static Object findClassifyRecord(String resultType, String serialNo) throws JBOException {
		boolean typed = resultType != null && !resultType.isEmpty();
		return JBOFactory.createBizObjectQuery(Classify.RECORD, "select O.SerialNo, O.ObjectNo, O.AccountMonth, O.FirstResult, O.SecondResult,"
				+ " O.FinallyResult, O.ResultType, BD.CustomerID, BD.CustomerName, BD.BusinessType, BD.BusinessCurrency, BD.Balance"
				+ " from O, jbo.app.BUSINESS_DUEBILL BD where O.ObjectNo=BD.SerialNo and O.SerialNo=:SerialNo"
				+ (typed ? " and O.ResultType=:ResultType" : "")).setParameter("SerialNo", serialNo).setParameter("ResultType", resultType)
				.getSingleResult(false);
	}
}
