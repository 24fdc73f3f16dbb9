/*
 * Lists flow objects of jbo.sys.FLOW_OBJECT that match an apply type, object type, user and phase
 * type, running the query with QueryResult.limit().
 */
package com.velvora.app.als.bos;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectService;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.QueryResult;
import com.velvora.are.lang.DataElement;

import java.util.List;

public class FlowObjectBos extends BizObjectService {
	
	public String getBizObjectClass(){
		return "jbo.sys.FLOW_OBJECT";
	}
	
	/**
	 * 条件查询
	 * @param applyType
	 * @param objectType
	 * @param userId
	 * @param phaseType
	 * @throws JBOException
	 */
	public List<BizObject> find(String applyType,String objectType,String userId,String phaseType) throws JBOException{
		// Each of the four conditions is an equality bound to its argument, so a row must match
		// all four.
		String jql = " select * from O where applyType=:applyType and objectType=:objectType and userId=:userId and phaseType=:phaseType ";
		return this.findObjects(JBOTransaction.NO_TRANSACTION, QueryResult.limit(), jql,
				DataElement.valueOf("applyType",applyType),DataElement.valueOf("objectType",objectType),
				DataElement.valueOf("userId",userId),DataElement.valueOf("phaseType",phaseType)
				);
	}
}
