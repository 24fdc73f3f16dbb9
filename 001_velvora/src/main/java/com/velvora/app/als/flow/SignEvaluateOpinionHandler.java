/*
 * Fills and saves the sign-off opinion form for a credit rating. When the form opens for add or
 * edit, initRow copies page parameters onto the row. If the rating record named by ERSerialNo is
 * found, it also shows the customer name, account month, model name, system score, system result
 * and adjusted result. After every insert or update, the saved opinion is written back to that
 * record's Cogn columns. The row's ObjectNo carries the rating serial number between the two
 * steps, so the write-back reaches the record that initRow displayed.
 */
package com.velvora.app.als.flow;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.util.DataConvert;
import com.velvora.dict.als.manage.NameManager;
import com.velvora.osf.ow.service.CommonHandler;

public class SignEvaluateOpinionHandler extends CommonHandler {
	/**
	 * 初始化添加数据
	 * 
	 * @param bo
	 * @throws Exception
	 */
	@Override
	protected void initDisplayForAdd(BizObject bo) throws Exception{
		initRow(bo);
	}

	/**
	 * 初始化修改数据
	 * 
	 * @param bo
	 * @throws Exception
	 */
	@Override
	protected void initDisplayForEdit(BizObject bo) throws Exception{
		initRow(bo);
	}
	
	protected void initRow(BizObject bo) throws Exception{
		String sSerialNo = asPage.getParameter("TaskNo");
		String sERSerialNo = asPage.getParameter("ERSerialNo");
		String sObjectNo = asPage.getParameter("ObjectNo");
		String sObjectType = asPage.getParameter("ObjectType");
		// Missing page parameters become empty strings, so neither the row attributes nor the
		// query parameters are set to null.
		if(sSerialNo==null) sSerialNo="";
		if(sObjectNo==null) sObjectNo="";
		if(sObjectType==null) sObjectType="";
		if(sERSerialNo==null) sERSerialNo="";
		
		bo.setAttributeValue("SerialNo",sSerialNo); //流程号
		bo.setAttributeValue("ObjectType",sObjectType); //对象类型
		// The opinion row's ObjectNo holds the rating serial number, which updateEvaluateManResult
		// later uses as the key of its update.
		bo.setAttributeValue("ObjectNo", sERSerialNo); //信用评级流水号
		// O stands for EVALUATE_RECORD; the join on ModelNo supplies the model name, so a record
		// whose model has no catalog entry yields no row.
		String sSql = " select O.ObjectNo,CognResult,O.AccountMonth,EC.ModelName,O.EvaluateDate,O.EvaluateScore,O.EvaluateResult"+
					  " from O,jbo.sys.EVALUATE_CATALOG EC"+
					  " where O.ObjectType = :ObjectType"+
				      " and O.SerialNo = :SerialNo"+
					  " and O.ModelNo=EC.ModelNo";
		BizObject boTemp=JBOFactory.createBizObjectQuery("jbo.sys.EVALUATE_RECORD",sSql)
		.setParameter("ObjectType",sObjectType).setParameter("SerialNo", sERSerialNo).getSingleResult(false);
		// When no record matches ObjectType and ERSerialNo, the display fields are left as they
		// are and only the three keys above are set.
		if(boTemp != null){
			
			String sCognResult = boTemp.getAttribute("CognResult").getString();
			String sModelName = boTemp.getAttribute("ModelName").getString();
			String sAccountMonth = boTemp.getAttribute("AccountMonth").getString();
			String sSystemScore = boTemp.getAttribute("EvaluateScore").getString();
			String sSystemResult = boTemp.getAttribute("EvaluateResult").getString();
			String sCustomerID = boTemp.getAttribute("ObjectNo").getString();
			if(sCognResult==null)sCognResult="";
			if(sModelName==null)sModelName="";
			if(sAccountMonth==null)sAccountMonth="";
			if(sSystemScore==null)sSystemScore="";
			if(sSystemResult==null)sSystemResult="";
			if(sCustomerID==null)sCustomerID="";
			
			bo.setAttributeValue("CustomerName", NameManager.getCustomerName(sCustomerID)); //客户名称
			bo.setAttributeValue("AccountMonth", sAccountMonth); //账期
			bo.setAttributeValue("PHASECHOICE", sModelName);  //模型名称
			// The system score is shown through DataConvert.toMoney formatting rather than as the
			// raw stored text.
			bo.setAttributeValue("PhaseOpinion3", DataConvert.toMoney(sSystemScore));  //系统计算分数
			bo.setAttributeValue("PhaseOpinion1", sSystemResult); //系统计算结果
			// The adjusted-result field starts from the record's current CognResult, so an edit
			// begins from the last saved adjustment.
			bo.setAttributeValue("PHASEOPINION2", sCognResult); //调整后结果
		}
	}
	/**
	 * Both inserts and updates push the opinion back, so the rating record holds the values of the
	 * latest save.
	 */
	@Override
	protected void afterInsert(JBOTransaction tx, BizObject bo) throws Exception {
		updateEvaluateManResult(tx,bo);
	}
	
	@Override
	protected void afterUpdate(JBOTransaction tx, BizObject bo) throws Exception {
		updateEvaluateManResult(tx,bo);
	}
	
	private void updateEvaluateManResult(JBOTransaction tx, BizObject bo) throws Exception{
		String sEvaluateSerialNo = bo.getAttribute("ObjectNo").getString(); //評級流水號
		String cognResult = bo.getAttribute("PhaseOpinion2").getString(); //调整后结果
		// The adjusted score is taken from the row's BailSum field and written to CognScore; the
		// record's own EvaluateScore and EvaluateResult are not changed.
		double cognScore = bo.getAttribute("BailSum").getDouble();  //评定分数
		String sInputTime = bo.getAttribute("InputTime").getString();  //评定日期
		String sUpdateUser = bo.getAttribute("UpdateUser").getString(); //评定人
		String sInputOrg = bo.getAttribute("InputOrg").getString();  //评定机构
		if(cognResult==null)cognResult="";
		if(sInputTime==null)sInputTime="";
		if(sUpdateUser==null)sUpdateUser="";
		if(sInputOrg==null)sInputOrg="";
		// The update matches on SerialNo alone, that is, on the rating serial number read from
		// ObjectNo.
		String sSql= " Update O Set CognDate = :CognDate ,CognScore = :CognScore," +
					 "CognResult = :CognResult, CognOrgID = :CognOrgID,CognUserID = :CognUserID " +
					 "where SerialNo = :SerialNo ";
		JBOFactory.createBizObjectQuery("jbo.sys.EVALUATE_RECORD",sSql)
		.setParameter("SerialNo",sEvaluateSerialNo).setParameter("CognOrgID",sInputOrg)
		.setParameter("CognUserID",sUpdateUser).setParameter("CognDate", sInputTime)
		.setParameter("CognResult", cognResult).setParameter("CognScore",cognScore).executeUpdate();
	}

}
