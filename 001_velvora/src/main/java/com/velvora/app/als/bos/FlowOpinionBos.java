/*
 * Deletes flow opinions of jbo.sys.FLOW_OPINION identified by a serial number and opinion number,
 * inside the caller's transaction.
 */
package com.velvora.app.als.bos;

import com.velvora.are.jbo.BizObjectService;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.DataElement;

public class FlowOpinionBos extends BizObjectService {
	
	public String getBizObjectClass(){
		return "jbo.sys.FLOW_OPINION";
	}
	
	/**
	 * 删除意见
	 * @param tx
	 * @param serialNo
	 * @param opinionNo
	 * @throws JBOException 
	 */
	public void deleteOpinion(JBOTransaction tx,String serialNo,String opinionNo) throws JBOException {
		// Both keys must match, so other opinions sharing the serial number stay.
		String jql = " delete from O where SerialNo=:SerialNo and OpinionNo=:OpinionNo";
		deleteObjects(tx, jql, DataElement.valueOf("SerialNo",serialNo),DataElement.valueOf("OpinionNo",opinionNo));
	}
}
