/*
 * Stand-in for the vendor runtime's credit rating actions: adding a rating with the items of its
 * model, and the rating's data sheet as JSON, through the JBO stand-in (tables: see Evaluate).
 */
package com.velvora.biz.evaluate;

import java.util.List;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonArray;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.are.sql.tools.DBKeyUtil;

/**
 * addEvaluate checks that the model has items before inserting anything. It then saves the rating
 * under a new ER serial number, with one item row per model item that carries the item's weight
 * but no value; Evaluate later fills in and scores those values. getEvaluateData fails when the
 * rating belongs to another party, and uses ModelNo when the model has no catalog row.
 */
public class EvaluateAction {

	/** Adds the rating of the party for the period and its model's items; returns its SerialNo. */
	public static String addEvaluate(JBOTransaction tx, String objectType, String objectNo, String accountMonth, String modelNo,
			String modelType, String reportScope, String reportStatus, String orgId, String userId) throws JBOException {
		List<BizObject> items = Evaluate.query(tx, "jbo.sys.EVALUATE_MODEL", "ModelNo=:ModelNo order by ItemNo").setParameter("ModelNo", modelNo)
				.getResultList(false);
		if (items.isEmpty())
			throw new JBOException("Rating model " + modelNo + " has no items (EVALUATE_MODEL)");
		String serialNo = DBKeyUtil.getSerialNo("ER");
		BizObjectManager m = JBOFactory.getBizObjectManager(tx, Evaluate.RECORD);
		BizObject r = m.newObject();
		String[] values = { serialNo, objectType, objectNo, accountMonth, modelNo, modelType, reportScope, reportStatus, orgId, userId };
		String[] names = { "SerialNo", "ObjectType", "ObjectNo", "AccountMonth", "ModelNo", "ModelType", "ReportScope", "ReportStatus", "OrgID", "UserID" };
		for (int i = 0; i < names.length; i++)
			r.setAttributeValue(names[i], values[i]);
		m.saveObject(r);
		BizObjectManager dm = JBOFactory.getBizObjectManager(tx, Evaluate.DATA);
		for (BizObject item : items) {
			BizObject d = dm.newObject();
			d.setAttributeValue("SerialNo", serialNo);
			d.setAttributeValue("ItemNo", item.getString("ItemNo"));
			d.setAttributeValue("ItemName", item.getString("ItemName"));
			d.setAttributeValue("Weight", item.isNull("Weight") ? null : item.getDouble("Weight"));
			dm.saveObject(d);
		}
		return serialNo;
	}

	/** {evaluateInfo: "party period model", evaluatedatalist: [{ItemNo, ItemName, ItemValue}, ...]}. */
	public static Json getEvaluateData(JBOTransaction tx, String objectType, String objectNo, String serialNo) throws JBOException {
		BizObject r = Evaluate.record(tx, objectType, objectNo, serialNo);
		BizObject catalog = Evaluate.query(tx, "jbo.sys.EVALUATE_CATALOG", "ModelNo=:ModelNo").setParameter("ModelNo", r.getString("ModelNo"))
				.getSingleResult(false);
		JsonObject data = new JsonObject();
		data.putElement("evaluateInfo", objectNo + " " + r.getString("AccountMonth") + " "
				+ (catalog == null ? r.getString("ModelNo") : catalog.getString("ModelName")));
		JsonArray list = new JsonArray();
		for (BizObject item : Evaluate.items(tx, serialNo)) {
			JsonObject row = new JsonObject();
			row.putElement("ItemNo", item.getString("ItemNo"));
			row.putElement("ItemName", item.getString("ItemName"));
			row.putElement("ItemValue", item.getString("ItemValue"));
			list.putElement(row);
		}
		data.putElement("evaluatedatalist", list);
		return data;
	}
}
