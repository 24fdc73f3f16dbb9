/*
 * Stand-in for the vendor runtime's credit rating of one period, on the tables through the JBO
 * stand-in in the caller's transaction.
 * - EVALUATE_RECORD(SerialNo, ObjectType, ObjectNo, AccountMonth, ModelNo, ..., EvaluateDate,
 *   EvaluateScore, EvaluateResult, Cogn*) is one rating; EVALUATE_DATA(SerialNo, ItemNo, ItemName,
 *   Weight, ItemValue) its item values, copied from its model EVALUATE_MODEL(ModelNo, ItemNo,
 *   ItemName, Weight) when it is added (EvaluateAction.addEvaluate).
 * - evaluate(): EvaluateScore = the sum of value x Weight over the items (every value must be a
 *   number), rounded to two places; EvaluateResult = the first grade of the model's
 *   EVALUATE_CATALOG.ResultScale ("AAA:90,AA:80,...,C:0", best first) whose lower bound the
 *   score reaches. Both are saved with EvaluateDate.
 */
package com.velvora.biz.evaluate;

import java.util.List;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.DateX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonElement;

public class Evaluate {

	static final String RECORD = "jbo.sys.EVALUATE_RECORD";
	static final String DATA = "jbo.sys.EVALUATE_DATA";

	public double EvaluateScore;
	public String EvaluateResult;
	private final String serialNo;
	private final String modelNo;
	private final JBOTransaction tx;

	public Evaluate(String objectType, String objectNo, String serialNo, JBOTransaction tx) throws JBOException {
		BizObject r = record(tx, objectType, objectNo, serialNo);
		this.serialNo = serialNo;
		this.tx = tx;
		modelNo = r.getString("ModelNo");
		EvaluateScore = r.isNull("EvaluateScore") ? 0 : r.getDouble("EvaluateScore");
		EvaluateResult = r.getString("EvaluateResult");
	}

	static BizObjectQuery query(JBOTransaction tx, String cls, String ql) throws JBOException {
		return (tx == null ? JBOFactory.getBizObjectManager(cls) : JBOFactory.getBizObjectManager(tx, cls)).createQuery(ql);
	}

	static BizObject record(JBOTransaction tx, String objectType, String objectNo, String serialNo) throws JBOException {
		BizObject r = query(tx, RECORD, "SerialNo=:SerialNo and ObjectType=:ObjectType and ObjectNo=:ObjectNo").setParameter("SerialNo", serialNo)
				.setParameter("ObjectType", objectType).setParameter("ObjectNo", objectNo).getSingleResult(false);
		if (r == null)
			throw new JBOException("Credit rating " + serialNo + " of " + objectType + " " + objectNo + " does not exist");
		return r;
	}

	static List<BizObject> items(JBOTransaction tx, String serialNo) throws JBOException {
		return query(tx, DATA, "select ItemNo, ItemName, Weight, ItemValue from O where SerialNo=:SerialNo order by ItemNo")
				.setParameter("SerialNo", serialNo).getResultList(false);
	}

	/** Stores item values given as {ItemNo: value, ...} or [{ItemNo, ItemValue}, ...]. */
	public void updateEvalDataList(Json data) throws JBOException {
		if (data == null)
			return;
		for (JsonElement e : data.elementList()) {
			String itemNo = e.getName();
			String value = e.getString();
			if (data.getType() == Json.ARRAY) {
				Json item = e.getJson();
				if (item == null)
					continue;
				itemNo = item.getString("ItemNo");
				value = item.getString("ItemValue");
			}
			if (query(tx, DATA, "update O set ItemValue=:ItemValue where SerialNo=:SerialNo and ItemNo=:ItemNo").setParameter("ItemValue", value)
					.setParameter("SerialNo", serialNo).setParameter("ItemNo", itemNo).executeUpdate() == 0)
				throw new JBOException("Credit rating " + serialNo + " has no item " + itemNo);
		}
	}

	/** Scores the item values and grades the score; saves both. */
	public void evaluate() throws Exception {
		List<BizObject> items = items(tx, serialNo);
		if (items.isEmpty())
			throw new JBOException("Credit rating " + serialNo + " has no items");
		double score = 0;
		for (BizObject item : items) {
			String value = item.getString("ItemValue");
			try {
				score += Double.parseDouble(value.trim()) * (item.isNull("Weight") ? 1 : item.getDouble("Weight"));
			} catch (RuntimeException e) {
				throw new JBOException("Item " + item.getString("ItemNo") + " has no numeric value: " + value, e);
			}
		}
		score = Math.round(score * 100) / 100.0;
		BizObject catalog = query(tx, "jbo.sys.EVALUATE_CATALOG", "ModelNo=:ModelNo").setParameter("ModelNo", modelNo).getSingleResult(false);
		String scale = catalog == null ? null : catalog.getString("ResultScale");
		if (scale == null)
			throw new JBOException("Rating model " + modelNo + " has no result scale (EVALUATE_CATALOG.ResultScale)");
		String result = null;
		for (String grade : scale.split(",")) {
			int colon = grade.lastIndexOf(':');
			if (colon > 0 && score >= Double.parseDouble(grade.substring(colon + 1).trim())) {
				result = grade.substring(0, colon).trim();
				break;
			}
		}
		if (result == null)
			throw new JBOException("Score " + score + " is below every grade of model " + modelNo);
		EvaluateScore = score;
		EvaluateResult = result;
		query(tx, RECORD, "update O set EvaluateScore=:EvaluateScore, EvaluateResult=:EvaluateResult, EvaluateDate=:EvaluateDate where SerialNo=:SerialNo")
				.setParameter("EvaluateScore", score).setParameter("EvaluateResult", result).setParameter("EvaluateDate", DateX.format(DateX.today()))
				.setParameter("SerialNo", serialNo).executeUpdate();
	}

	/** Deletes the rating and its item values; an unknown rating is an error. */
	public static void deleteEvaluate(String objectType, String objectNo, String serialNo, JBOTransaction tx) throws JBOException {
		record(tx, objectType, objectNo, serialNo);
		query(tx, DATA, "delete from O where SerialNo=:SerialNo").setParameter("SerialNo", serialNo).executeUpdate();
		query(tx, RECORD, "delete from O where SerialNo=:SerialNo").setParameter("SerialNo", serialNo).executeUpdate();
	}

	public static void updateEvaluateData(String objectType, String objectNo, String serialNo, Json data, JBOTransaction tx) throws JBOException {
		new Evaluate(objectType, objectNo, serialNo, tx).updateEvalDataList(data);
	}
}
