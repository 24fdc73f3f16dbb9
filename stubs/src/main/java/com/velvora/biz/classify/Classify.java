/*
 * Stand-in for the vendor runtime's five-grade risk classification of a contract or due bill, on
 * the tables through the JBO stand-in in the caller's transaction.
 * - CLASSIFY_RECORD(SerialNo, ObjectType, ObjectNo, AccountMonth, ModelNo, ResultType,
 *   FirstResult, SecondResult, FinallyResult, FinishDate, ...) is one classification;
 *   CLASSIFY_DATA(SerialNo, ItemNo, ItemName, ValueCode, ValueMethod, ItemValue) holds its item
 *   values, copied from the items of its model CLASSIFY_MODEL(ModelNo, ItemNo, ItemName,
 *   ValueCode, ValueMethod) when the record is added (ClassifyAction.addClassify).
 * - An item's value is an ItemNo of the code list its ValueCode names; that code row's
 *   Attribute1 is the grade it stands for (an ItemNo of ClassifyResult, "01" best .. "05" worst).
 *   An item with a ValueMethod (an SQL expression over the classified object's row of
 *   BUSINESS_CONTRACT or BUSINESS_DUEBILL) gets its value from that row (getValue).
 * - classify(): the model result FirstResult is the worst grade of the item values, SecondResult
 *   (the suggested result) starts equal to it; both are saved on the record.
 */
package com.velvora.biz.classify;

import java.util.List;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.DateX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonElement;

public class Classify {

	static final String RECORD = "jbo.app.CLASSIFY_RECORD";
	static final String DATA = "jbo.app.CLASSIFY_DATA";

	public String AccountMonth;
	public String FirstResult;
	public String SecondResult;
	private final String objectType;
	private final String objectNo;
	private final String serialNo;
	private final JBOTransaction tx;

	public Classify(String objectType, String objectNo, String serialNo, JBOTransaction tx) throws JBOException {
		this.objectType = objectType;
		this.objectNo = objectNo;
		this.serialNo = serialNo;
		this.tx = tx;
		BizObject r = record(objectNo, serialNo, tx);
		AccountMonth = r.getString("AccountMonth");
		FirstResult = r.getString("FirstResult");
		SecondResult = r.getString("SecondResult");
	}

	static BizObjectQuery query(JBOTransaction tx, String cls, String ql) throws JBOException {
		return (tx == null ? JBOFactory.getBizObjectManager(cls) : JBOFactory.getBizObjectManager(tx, cls)).createQuery(ql);
	}

	/** The record of the classified object (any object when objectNo is null). */
	static BizObject record(String objectNo, String serialNo, JBOTransaction tx) throws JBOException {
		BizObject r = query(tx, RECORD, "SerialNo=:SerialNo" + (objectNo == null ? "" : " and ObjectNo=:ObjectNo"))
				.setParameter("SerialNo", serialNo).setParameter("ObjectNo", objectNo).getSingleResult(false);
		if (r == null)
			throw new JBOException("Risk classification " + serialNo + " of " + objectNo + " does not exist");
		return r;
	}

	/** The item rows: ItemNo, ItemName, ValueCode, ValueMethod, ItemValue. */
	public List<BizObject> getDataList() throws JBOException {
		return query(tx, DATA, "select ItemNo, ItemName, ValueCode, ValueMethod, ItemValue from O where SerialNo=:SerialNo order by ItemNo")
				.setParameter("SerialNo", serialNo).getResultList(false);
	}

	/** Sets the values of the items that have a ValueMethod from the classified object's row. */
	public void getValue() throws JBOException {
		String cls = "BusinessContract".equals(objectType) ? "jbo.app.BUSINESS_CONTRACT" : "jbo.app.BUSINESS_DUEBILL";
		for (BizObject item : getDataList()) {
			String method = item.getString("ValueMethod");
			if (method == null || method.trim().isEmpty())
				continue;
			BizObject v = query(tx, cls, "select " + method + " as v.ItemValue from O where SerialNo=:SerialNo").setParameter("SerialNo", objectNo)
					.getSingleResult(false);
			setItem(tx, serialNo, item.getString("ItemNo"), v == null ? null : v.getString("ItemValue"));
		}
	}

	private static void setItem(JBOTransaction tx, String serialNo, String itemNo, String value) throws JBOException {
		if (query(tx, DATA, "update O set ItemValue=:ItemValue where SerialNo=:SerialNo and ItemNo=:ItemNo").setParameter("ItemValue", value)
				.setParameter("SerialNo", serialNo).setParameter("ItemNo", itemNo).executeUpdate() == 0)
			throw new JBOException("Risk classification " + serialNo + " has no item " + itemNo);
	}

	/** Grades the item values: FirstResult = SecondResult = the worst grade; saves them. */
	public void classify() throws Exception {
		String worst = null;
		for (BizObject item : getDataList()) {
			String value = item.getString("ItemValue");
			if (value == null || value.trim().isEmpty())
				throw new JBOException("Item " + item.getString("ItemNo") + " (" + item.getString("ItemName") + ") has no value");
			BizObject option = query(tx, "jbo.sys.CODE_LIBRARY", "CodeNo=:CodeNo and ItemNo=:ItemNo").setParameter("CodeNo", item.getString("ValueCode"))
					.setParameter("ItemNo", value).getSingleResult(false);
			String grade = option == null ? null : option.getString("Attribute1");
			if (grade == null || grade.isEmpty())
				throw new JBOException("Value " + value + " of item " + item.getString("ItemNo") + " has no grade in code " + item.getString("ValueCode"));
			if (worst == null || grade.compareTo(worst) > 0)
				worst = grade;
		}
		if (worst == null)
			throw new JBOException("Risk classification " + serialNo + " has no items");
		FirstResult = worst;
		SecondResult = worst;
		updateRecord();
	}

	/** Saves FirstResult and SecondResult on the record. */
	public void updateRecord() throws JBOException {
		query(tx, RECORD, "update O set FirstResult=:FirstResult, SecondResult=:SecondResult, UpdateDate=:UpdateDate where SerialNo=:SerialNo")
				.setParameter("FirstResult", FirstResult).setParameter("SecondResult", SecondResult)
				.setParameter("UpdateDate", DateX.format(DateX.today())).setParameter("SerialNo", serialNo).executeUpdate();
	}

	/** Stores item values given as {ItemNo: value, ...} or [{ItemNo, ItemValue}, ...]. */
	public static void updateClassifyData(String objectType, String objectNo, String serialNo, Json data, JBOTransaction tx) throws JBOException {
		record(objectNo, serialNo, tx);
		if (data == null)
			return;
		for (JsonElement e : data.elementList()) {
			if (data.getType() == Json.ARRAY) {
				Json item = e.getJson();
				if (item != null)
					setItem(tx, serialNo, item.getString("ItemNo"), item.getString("ItemValue"));
			} else {
				setItem(tx, serialNo, e.getName(), e.getString());
			}
		}
	}

	/** Deletes the record and its item values. */
	public static void deleteClassify(String serialNo, JBOTransaction tx) throws JBOException {
		query(tx, DATA, "delete from O where SerialNo=:SerialNo").setParameter("SerialNo", serialNo).executeUpdate();
		query(tx, RECORD, "delete from O where SerialNo=:SerialNo").setParameter("SerialNo", serialNo).executeUpdate();
	}
}
