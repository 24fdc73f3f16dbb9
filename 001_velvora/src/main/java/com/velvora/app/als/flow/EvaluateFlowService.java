/*
 * Runs the credit-rating request and its workflow as service methods. Each method reads its fields
 * from the request body, calls Evaluate, EvaluateAction or FlowService inside the caller's
 * JBOTransaction, and reports an ExecuteResult. initFlow comes first: it creates the rating
 * record, starts the "CreditCogApply" flow and returns the rating serial number. The other methods
 * read that number back as evaluateSerialNo. getEvaluateData, saveEvaluateData and calcEvaluate
 * load, store and score the data for that serial, cancelApply removes both the flow and the
 * record, and deleteEvaluate removes only the record.
 */
package com.velvora.app.als.flow;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.biz.evaluate.Evaluate;
import com.velvora.biz.evaluate.EvaluateAction;
import com.velvora.biz.workflow.FlowService;
import com.velvora.osf.ExecuteResult;
import com.velvora.osf.message.ServiceMessage2;

import java.util.Map;

public class EvaluateFlowService {
	
	/**
	 * 信用评级申请，先创建信用评级申请记录，后启动流程
	 * @param request
	 * @param response
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public ExecuteResult initFlow(ServiceMessage2 request, ServiceMessage2 response,JBOTransaction tx) throws Exception {
		//流程参数 
		String objectType = request.getBody().getString("objectType"); //流程申请时参与评级者对象类型  
		String objectNo = request.getBody().getString("objectNo"); //流程申请时针对信用评级对象 
		String accountMonth = request.getBody().getString("accountMonth"); //流程申请时处理账期
		String modelNo = request.getBody().getString("modelNo"); //流程申请使用模型编号
		String modelType = request.getBody().getString("modelType"); //流程申请使用模型类型
		String reportScope = request.getBody().getString("reportScope"); //流程申请使用报表口径
		String reportStatus = request.getBody().getString("reportStatus"); //流程申请使用报表状态
		// The originator's organisation and user come from the system header, not the body, so the
		// new rating records the caller's own identity.
		String orgId = request.getSysHead().getOrgId(); //流程发起人机构编号
		String userId = request.getSysHead().getUserId(); //流程发起人用户编号
		
		//创建一条评级申请数据，返回一个评级流水号
		String serialNo=EvaluateAction.addEvaluate(tx, objectType, objectNo, accountMonth, modelNo, modelType, reportScope, reportStatus, orgId, userId);
		//启动流程，从返回结果中取任务对象的流水号
		FlowService fs=new FlowService();
		// "CreditCogApply" selects the flow definition; the created task is read from the map
		// under key "task", and if that entry is missing the next line throws a
		// NullPointerException.
		Map<String, BizObject> result=fs.initFlow("CreditCogApply", serialNo, userId, tx);
    	String ftSerialNo =result.get("task").getAttribute("SerialNo").getString();
		// Both serial numbers are returned so the client can address the task and the rating
		// record in later calls.
		response.getBody().getElement("taskSerialNo").setValue(ftSerialNo);
		response.getBody().getElement("evaluateSerialNo").setValue(serialNo);
		
		return ExecuteResult.createOkResult();
	}
	
	
	/**
	 * 信用评级中的提交后，进入流程，这时，如果把信用评级申请机制删除，同时把流程也要删除掉
     * @param request
     * @param response
     * @param tx
     * @return
     * @throws Exception
     */
	public ExecuteResult cancelApply(ServiceMessage2 request, ServiceMessage2 response,JBOTransaction tx) throws Exception {
		String sObjectType = request.getBody().getString("evaluateObjectType");
		String sObjectNo = request.getBody().getString("evaluateObjectNo");
		String sSerialNo = request.getBody().getString("evaluateSerialNo"); 
		
		//删除流程复位,删除这个评估对象+对象类型+对象编号下的流程
		FlowService fs=new FlowService();
		// The flow is removed before the rating record, keyed by rating serial and object type; if
		// either call throws, the exception leaves the method and no OK result is built.
		fs.delete(sSerialNo, sObjectType,tx);
		//删除信用评级
		Evaluate.deleteEvaluate(sObjectType, sObjectNo, sSerialNo,tx);
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "取消信用评级申请成功");
	}
	
	
	/**
	 * 信用评级中的选择模型后，获取风险分类数据模版。
     * @param request
     * @param response
     * @param tx
     * @return
     * @throws Exception
     */
	public ExecuteResult getEvaluateData(ServiceMessage2 request, ServiceMessage2 response,JBOTransaction tx) throws Exception {
		String objectType= request.getBody().getString("evaluateObjectType"); //评级对象类型
		String objectNo= request.getBody().getString("evaluateObjectNo"); //评级对象的编号 ---客户
		String serialNo= request.getBody().getString("evaluateSerialNo"); //评级流水号
		
		// The template's elements are copied flat into the response body rather than nested under
		// one key.
		Json dataBody = EvaluateAction.getEvaluateData(tx, objectType, objectNo, serialNo);
		response.getBody().putElements(dataBody.elementList());
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取风险分类数据成功");
	}
	
	/**
	 * 获得模型后，保存评级数据
     * @param request
     * @param response
     * @param tx
     * @return
     * @throws Exception
     */
	public ExecuteResult saveEvaluateData(ServiceMessage2 request, ServiceMessage2 response,JBOTransaction tx) throws Exception {
		String objectType= request.getBody().getString("evaluateObjectType"); //评级对象类型
		String objectNo= request.getBody().getString("evaluateObjectNo"); //评级对象的编号 ---客户
		String serialNo= request.getBody().getString("evaluateSerialNo"); //评级流水号
		String evaluatedatas = request.getBody().getString("evaluatedatas");
		// evaluatedatas arrives as a JSON text and is decoded here before being stored against the
		// rating serial.
		Json evaluatedatajo = JsonDecoder.decode(evaluatedatas);  //一个字符串分解成JSON	
		Evaluate.updateEvaluateData(objectType, objectNo, serialNo, evaluatedatajo, tx);
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "该期评级数据保存完成！");
	}	
	
	/**
	 * 获取界面数据，填充风险分类模版并进行模型计算
     * @param request
     * @param response
     * @param tx
     * @return
     * @throws Exception
     */
	public ExecuteResult calcEvaluate(ServiceMessage2 request, ServiceMessage2 response,JBOTransaction tx) throws Exception {
		ExecuteResult er = null;
		String objectType= request.getBody().getString("evaluateObjectType"); //评级对象类型
		String objectNo= request.getBody().getString("evaluateObjectNo"); //评级对象的编号 ---客户
		String serialNo= request.getBody().getString("evaluateSerialNo"); //评级流水号
		String evaluatedatas = request.getBody().getString("evaluatedatas");
	
		Json evaluatedatajo = JsonDecoder.decode(evaluatedatas);  //一个字符串分解成JSON		
		// The Evaluate object is built outside the try block so that its score and result can
		// still be read after the calculation fails.
		Evaluate evaluate= new Evaluate(objectType, objectNo, serialNo, tx);
		try{
			//更新评级模板数据
			evaluate.updateEvalDataList(evaluatedatajo);
			//模型计算
			evaluate.evaluate();
			er=ExecuteResult.createResult(ExecuteResult.OK_CODE, "该期评级测算完成！");
		}catch(Exception e){
			ARE.getLog(EvaluateFlowService.class).error("calcEvaluate error!",e);
			 er=ExecuteResult.createResult("999", "该期评级测算没有正常完成！");
		}
		// Score and result are copied into the response whether or not the calculation succeeded,
		// and the returned code tells the caller which case applies.
		double evaluateScore=evaluate.EvaluateScore;
		String evaluateResult=evaluate.EvaluateResult;
		response.getBody().getElement("evaluateScore").setValue(evaluateScore);
		response.getBody().getElement("evaluateResult").setValue(evaluateResult);
		return er;
	}
	
	/**
	 * 删除该期评级
     * @param request
     * @param response
     * @param tx
     * @return
     * @throws Exception
     */
	public ExecuteResult deleteEvaluate(ServiceMessage2 request, ServiceMessage2 response,JBOTransaction tx) throws Exception {
		ExecuteResult er = null;
		String objectType= request.getBody().getString("evaluateObjectType"); //评级对象类型
		String objectNo= request.getBody().getString("evaluateObjectNo"); //评级对象的编号 ---客户
		String serialNo= request.getBody().getString("evaluateSerialNo"); //评级流水号
		// Unlike cancelApply, this deletes only the rating record and leaves any flow in place; a
		// failure becomes code "999" rather than an exception.
		try{
			Evaluate.deleteEvaluate(objectType, objectNo, serialNo,tx);
			er = ExecuteResult.createResult(ExecuteResult.OK_CODE, "该期评级删除完成！");
		}catch(Exception e){
			ARE.getLog(EvaluateFlowService.class).error("deleteEvaluate error!",e);
			er = ExecuteResult.createResult("999", "该期评级测算没有正常删除！");
		}
		
		return er;
		
	}
	
}
