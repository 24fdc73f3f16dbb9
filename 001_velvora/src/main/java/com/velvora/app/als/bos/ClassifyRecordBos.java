/*
 * Queries classification records of jbo.app.CLASSIFY_RECORD, either by a list of values of one
 * field or joined with flow objects or flow tasks and due bills to list a user's records in an
 * application or approval phase. Each query is a JQL string with named placeholders whose values
 * go to the inherited findObjects as DataElement parameters, run with QueryResult.limit().
 * findByKeys narrows findByFieldValues to serialNo. The count method repeats the join of the
 * applying list without its select columns or ordering.
 */
package com.velvora.app.als.bos;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectService;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.QueryResult;
import com.velvora.are.lang.DataElement;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类结果处理类
 *
 */
public class ClassifyRecordBos extends BizObjectService {

	@Override
	public String getBizObjectClass() {
		return("jbo.app.CLASSIFY_RECORD");
	}
	
	/**
	 * 根据字段值取得业务对象列表
	 * @param fieldName 要查询的字段名
	 * @param fieldValues 查询值列表
	 * @return 符合条件的对象列表
	 * @throws JBOException
	 */
	protected List<BizObject> findByFieldValues(String fieldName,List<String> fieldValues) throws JBOException{
		// A null or empty list returns a new empty list without querying, which also avoids
		// building an "in ()" clause with no values.
		if(fieldValues == null || fieldValues.size() == 0)
			return new ArrayList<BizObject>();
		StringBuilder builder = new StringBuilder(fieldName+" in (");
		// The array is sized to the list so that index i always matches placeholder suffix i.
		DataElement[] params = new DataElement[fieldValues.size()];
		int i = 0;
		// For values ["A","B"] on serialNo, the loop builds "serialNo in (:Value0,:Value1," and
		// binds Value0=A and Value1=B.
		for(String fieldValue:fieldValues){
			// 查询值作为绑定参数传入
			builder.append(":Value").append(i).append(",");
			params[i] = DataElement.valueOf("Value"+i, fieldValue);
			i++;
		}
		// Drops the trailing comma and closes the list, giving "serialNo in (:Value0,:Value1)".
		// The list is non-empty here, so there is always a comma to remove.
		builder.deleteCharAt(builder.length()-1).append(")");
		return findObjects(JBOTransaction.NO_TRANSACTION, QueryResult.limit(), builder.toString(), params);
	}
	
	/**
	 * 根据键值取得业务对象列表
	 * @param primaryKeys 对象主键列表
	 * @return 对象列表
	 * @throws JBOException
	 */
	protected List<BizObject> findByKeys(List<String> primaryKeys) throws JBOException{
		return findByFieldValues("serialNo", primaryKeys);
	}
	
	/**
	 * 查询申请列表
	 * @param applyType 申请类型
	 * @param phaseType 阶段类型
	 * @param objectType 对象类型
	 * @param userId 用户id
	 * @return 约定的符合条件的申请包结果
	 * @throws JBOException
	 */
	public List<BizObject> findApplyingClassifyRecords(String applyType,String phaseType,String objectType,String userId) throws JBOException{
		// Links the record O to a flow object through FO.ObjectNo = O.SerialNo and to its due bill
		// through O.ObjectNo = BD.SerialNo. The three name columns are selected as empty strings,
		// so returned objects carry those attributes with no value. Rows come newest first by
		// SerialNo.
		String jql = "select FO.ObjectType,FO.ObjectNo,FO.UserName as v.operateUserName,FO.OrgName as v.operateOrgName,"+
					 "FO.PhaseType,FO.ApplyType,FO.FlowNo,FO.FlowName,FO.PhaseNo,FO.PhaseName,FO.UserID,FO.OrgID,"+
					 "FO.InputDate,BD.customerID,BD.customerName ,BD.businessType,BD.businessCurrency,BD.balance,O.serialNo,"+
					 "O.ObjectNo as v.duebillNo,O.accountMonth,O.finallyResult,O.finishDate,"+
					 "'' as v.businessTypeName,'' as v.currencyName,'' as v.finallyResultName "+
				  	 " from O,jbo.sys.FLOW_OBJECT FO,jbo.app.BUSINESS_DUEBILL BD "+
					 " where FO.Objectno=O.Serialno and O.ObjectNo=BD.Serialno and "+
					 " FO.ObjectType=:ObjectType and FO.ApplyType=:ApplyType and FO.userId=:UserId and "+
					 " FO.PhaseType=:PhaseType order by O.SerialNo desc";
		return findObjects(JBOTransaction.NO_TRANSACTION, QueryResult.limit(), jql,
							DataElement.valueOf("ObjectType",objectType),
							DataElement.valueOf("ApplyType",applyType),
							DataElement.valueOf("UserId",userId),
							DataElement.valueOf("PhaseType",phaseType));
	}
	
	/**
	 * 统计申请包个数
	 * @param applyType 申请类型
	 * @param phaseType 阶段类型
	 * @param objectType 对象类型
	 * @param userId 用户id
	 * @return 申请包个数
	 * @throws JBOException
	 */
	public int countApplyingClassifyRecords(String applyType,String phaseType,String objectType,String userId) throws JBOException{
		// Uses the same join and four filters as findApplyingClassifyRecords but selects only the
		// serial number, because only the total count of the result is used.
		String jql = "select O.Serialno from O,jbo.sys.FLOW_OBJECT FO,jbo.app.BUSINESS_DUEBILL BD "+
				 " where FO.Objectno=O.Serialno and O.ObjectNo=BD.Serialno and "+
				 " FO.ObjectType=:ObjectType and FO.ApplyType=:ApplyType and FO.userId=:UserId and "+
				  " FO.PhaseType=:PhaseType";
		
		return findObjects(null, QueryResult.limit(), jql,
							DataElement.valueOf("ObjectType",objectType),
							DataElement.valueOf("ApplyType",applyType),
							DataElement.valueOf("UserId",userId),
							DataElement.valueOf("PhaseType",phaseType)).getTotalCount();
	}
	
	/**
	 * 查询审批列表
	 * @param flowNo 审批流程编号
	 * @param phaseNo 审批岗位
	 * @param objectType 对象类型
	 * @param userId 用户id
	 * @return 约定的符合条件的申请包结果
	 * @throws JBOException
	 */
	public List<BizObject> findApprovingClassifyRecords(String flowNo,String phaseNo,String objectType,String userId,boolean finished) throws JBOException{
		// Uses the same join pattern as the applying list, but links through flow tasks, filters
		// on flow and phase numbers instead of apply and phase types, and returns the task's own
		// SerialNo beside the record's serial number as v.cRSerialNo.
		String jql = "select FT.ObjectType,FT.UserName as v.operateUserName,FT.OrgName as v.operateOrgName,FT.ObjectNo,"+
				 "FT.PhaseType,FT.ApplyType,FT.FlowNo,FT.FlowName,FT.PhaseNo,FT.PhaseName,FT.OrgID,FT.UserID,FT.SerialNo,"+
				 "BD.customerID,BD.customerName,BD.businessType,BD.balance,O.serialNo as  v.cRSerialNo,"+
				 "O.ObjectNo as v.duebillNo,O.accountMonth,O.finallyResult,"+
				 "'' as v.businessTypeName,'' as v.finallyResultName "+
				 " from O,jbo.sys.FLOW_TASK FT,jbo.app.BUSINESS_DUEBILL BD "+
				 " where FT.Objectno=O.Serialno and O.ObjectNo=BD.Serialno and "+
				 " FT.ObjectType=:ObjectType and FT.FlowNo=:FlowNo and FT.userId=:UserId and "+
				 " FT.PhaseNo=:PhaseNo";
				 
		// When finished is true, this keeps tasks whose EndTime is neither null nor a single
		// space. When it is false, it keeps tasks whose EndTime is null or empty. The leading
		// spaces keep the appended clause apart from the preceding parameter name.
		if(finished)
			jql += "   and  FT.EndTime is not  null  and  FT.EndTime <> ' '";
		else
			jql += "  and (FT.EndTime is  null  or  FT.EndTime = '')";
				 

		// The finished flag only changes the query text, so the same four parameters are bound
		// either way.
		return findObjects(JBOTransaction.NO_TRANSACTION, QueryResult.limit(), jql,
							DataElement.valueOf("ObjectType",objectType),
							DataElement.valueOf("FlowNo",flowNo),
							DataElement.valueOf("UserId",userId),
							DataElement.valueOf("PhaseNo",phaseNo));
	}

}
