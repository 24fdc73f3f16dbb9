/*
 * Queries flow tasks of jbo.sys.FLOW_TASK. It finds the first task serial number of an object,
 * per-phase counts of a user's finished and unfinished tasks over a list of flows, the number of a
 * user's pooled tasks in a phase, earlier finished tasks an object could go back to, and the
 * opinions recorded for an object. The two flow-list queries share buildFlowNoList, which turns a
 * comma-separated string into bound placeholders. An unfinished task has an EndTime that is null,
 * a single space or empty. The count queries leave out phase '0010'.
 */
package com.velvora.app.als.bos;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectService;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.QueryResult;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;

import java.util.ArrayList;
import java.util.List;

/**
 * 姓名:FlowTaskBos.java<br>
 * 功能描述:流程任务处理类<br>
 */
public class FlowTaskBos extends BizObjectService {

	public String getBizObjectClass(){
		return "jbo.sys.FLOW_TASK";
	}
	
	/**
	 * 获取第一条流程任务
	 * @param objectType
	 * @param objectNo
	 * @return 最小的任务流水号
	 */
	public String getInitTaskNo(String objectType,String objectNo) throws JBOException {
		BizObject bo;
		// Takes the smallest SerialNo among the object's tasks, read back through the
		// v.minSerialNo alias.
		String sql = "select min(SerialNo) as v.minSerialNo from O where ObjectType =:ObjectType and ObjectNo =:ObjectNo ";
			
		bo = JBOFactory.getBizObjectManager("jbo.sys.FLOW_TASK").createQuery(sql).setParameter("ObjectType", objectType).setParameter("ObjectNo", objectNo).getSingleResult(false);
		// When the query yields no object, null is returned.
		if(bo!=null)
			return bo.getAttribute("minSerialNo").getString();
		return null;
	}
	
	/**
	 * 将逗号分隔的流程编号转成绑定参数列表
	 */
	private static String buildFlowNoList(String flowNos, List<DataElement> params){
		// A limit of -1 keeps empty items, so "F1,,F2" yields three items and the empty one is
		// bound as its own value. For "F1,F2" the method returns "(:FlowNo0,:FlowNo1)" and appends
		// FlowNo0=F1 and FlowNo1=F2 to params.
		String[] items = flowNos.split(",", -1);
		StringBuilder builder = new StringBuilder("(");
		for(int i=0;i<items.length;i++){
			if(i>0) builder.append(",");
			builder.append(":FlowNo").append(i);
			params.add(DataElement.valueOf("FlowNo"+i, items[i]));
		}
		return builder.append(")").toString();
	}
	
	public List<BizObject> findUnFinishedTasks(String flowNos,String userId) throws JBOException {
		
		// UserID goes in first, and buildFlowNoList appends the flow placeholders to the same
		// list, which later becomes the parameter array.
		List<DataElement> params = new ArrayList<DataElement>();
		params.add(DataElement.valueOf("UserID", userId));
		// A non-empty comma-separated list is turned into bound placeholders before being spliced
		// into the IN clause; an empty or null one matches no task.
		if(!StringX.isEmpty(flowNos))
			flowNos = buildFlowNoList(flowNos, params);
		else
			flowNos = "('')";
		
		// Counts open tasks per flow and phase, excluding flowState NOTSELECT and phase '0010'.
		// Groups are ordered by flow number, then phase number.
		String jql = " select O.FlowNo,O.PhaseType,O.PhaseNo,O.FlowName,O.phaseName,Count(1) as v.WorkCount "+
						 " from O where O.FlowNo in "+flowNos+" and O.UserID =:UserID "+
						" and flowState<>'NOTSELECT' and (EndTime is null or EndTime =' ' or EndTime ='') "+
						" and O.PhaseNo<>'0010' "+
						 " Group by O.FlowNo,O.PhaseType,O.PhaseNo,O.FlowName,O.phaseName "+
						 " Order by O.FlowNo,O.PhaseNo ";
		
		return this.findObjects(JBOTransaction.NO_TRANSACTION,QueryResult.limit(),jql,
				params.toArray(new DataElement[params.size()])
				);
		
	}
	
	public List<BizObject> findFinishedTasks(String flowNos,String userId) throws JBOException {
		
		List<DataElement> params = new ArrayList<DataElement>();
		params.add(DataElement.valueOf("UserID", userId));
		// Uses the same flow-list handling as findUnFinishedTasks: a null or empty list gives
		// "('')".
		if(!StringX.isEmpty(flowNos))
			flowNos = buildFlowNoList(flowNos, params);
		else
			flowNos = "('')";
		
		// Groups and orders like findUnFinishedTasks, but flowState is not filtered and the only
		// end-time test is that EndTime is not null.
		String jql = " select O.FlowNo,O.PhaseType,O.PhaseNo,O.FlowName,O.phaseName,Count(1) as v.WorkCount "+
						 " from O where O.FlowNo in "+flowNos+" and O.UserID =:UserID "+
						" and EndTime is not null "+ //已完成的条件
						" and O.PhaseNo<>'0010' "+
						 " Group by O.FlowNo,O.PhaseType,O.PhaseNo,O.FlowName,O.phaseName "+
						 " Order by O.FlowNo,O.PhaseNo ";
		
		return this.findObjects(JBOTransaction.NO_TRANSACTION,QueryResult.limit(),jql,
				params.toArray(new DataElement[params.size()])
				);
		
	}
	
	public int getPoolCount(String flowNo,String phaseNo,String userId) throws JBOException{
		
		// Selects open tasks in state INPOOL for one flow, phase and user. Only the total count of
		// the result is returned.
		String jql =" select SerialNo from O "+
						 " where FlowNo=:FlowNo and PhaseNo=:PhaseNo "+ 
						 " and UserID =:UserID and flowState='INPOOL' "+
						 " and (EndTime is null or EndTime =' ' or EndTime ='') and PhaseNo<>'0010'";
					
		return this.findObjects(JBOTransaction.NO_TRANSACTION,QueryResult.limit(),jql,
				DataElement.valueOf("FlowNo", flowNo),
				DataElement.valueOf("PhaseNo", phaseNo),
				DataElement.valueOf("UserID", userId)
				).getTotalCount();
		
	}
	
	public List<BizObject> findReturnableTasks(String objectNo,String flowNo,String phaseNo) throws JBOException{
		// Keeps the object's finished tasks in the same flow whose phaseNo is below the given one.
		// Tasks with ForkState set, or in state VOTED, UNVOTED or COLLECT, are left out. For codes
		// of equal length such as '0020' and '0040', the lower code passes the test.
		String jql ="select serialNo,userID,phaseNo,phaseName,beginTime,endTime from O where objectNo=:objectNo and flowNo=:flowNo "+
					" and phaseNo<:phaseNo and ForkState is null and(flowState is null or flowState not in('VOTED','UNVOTED','COLLECT'))"+
					" and endtime is not null ";
		return this.findObjects(JBOTransaction.NO_TRANSACTION,QueryResult.limit(),jql,
				DataElement.valueOf("flowNo", flowNo),
				DataElement.valueOf("phaseNo", phaseNo),
				DataElement.valueOf("objectNo", objectNo)
				);
		
	}
	
	public List<BizObject> findFlowOpinions(String objectType,String objectNo,String flowNo,String phaseNo) throws JBOException{
		String jql = "";
		String sSelfOpinionPhase = "";
		
		// Reads Attribute6 of the flow model row for the given flow and phase.
		BizObject fmBo = JBOFactory.getBizObjectManager("jbo.sys.FLOW_MODEL").createQuery("select Attribute6 from O where FlowNo =:FlowNo and PhaseNo =:PhaseNo ").
		setParameter("FlowNo", flowNo).setParameter("PhaseNo", phaseNo).getSingleResult(false);
		
		if(fmBo!=null){
			// If no model row is found, sSelfOpinionPhase stays "" and no phase filter is added.
			sSelfOpinionPhase = fmBo.getAttribute("Attribute6").getString();
		}
		
		// Joins each task to its opinion by serial number and to its flow model row by flow and
		// phase. Only tasks of the object with a non-null PhaseOpinion are kept. Model attributes
		// 3 to 5 come back as v.OpinionRightType, v.OpinionRightPhases and v.OpinionRightRoles.
		jql = " select O.FlowNo,O.PhaseNo,O.PhaseName,O.UserName,O.OrgName,O.PhaseAction,O.BeginTime, "+
				" O.EndTime,O.PhaseChoice,FO.PhaseOpinion,FO.PhaseOpinion1,FO.PhaseOpinion2,FO.PhaseOpinion3, "+
				" FM.Attribute3 as v.OpinionRightType,FM.Attribute4 as v.OpinionRightPhases,FM.Attribute5 as v.OpinionRightRoles "+
				" from O,jbo.sys.FLOW_OPINION FO,jbo.sys.FLOW_MODEL FM "+
				" where O.Serialno=FO.SerialNo and O.FlowNo=FM.FlowNo and O.PhaseNo=FM.PhaseNo "+
				" and (FO.PhaseOpinion is not null) and O.ObjectNo=:ObjectNo "+
				" and O.ObjectType=:ObjectType ";
			
			
			
			// :PhaseNo is bound to Attribute6's value, not to the phaseNo argument. If Attribute6
			// is '0030', opinions recorded in phase '0030' are dropped.
			if(!sSelfOpinionPhase.equals("")){
				jql=jql+" and O.PhaseNo <> :PhaseNo";
			}
			jql = jql +" ORDER BY O.SerialNo";
				
			// Runs the text on the FLOW_TASK class, where O is the task, and binds PhaseNo whether
			// or not the filter was added.
			return JBOFactory.createBizObjectQuery("jbo.sys.FLOW_TASK",jql)
							.setParameter("ObjectNo", objectNo)
							.setParameter("ObjectType",objectType)
							.setParameter("PhaseNo",sSelfOpinionPhase)
						    .getResultList(false);
		}

	}
