/*
 * Serves a risk classification workflow for loans as service methods, each of which reads its
 * fields from the request body and system head and writes results into the response body. A
 * request is started by creating a classification record and then a flow task whose serial numbers
 * go back to the caller. Later calls use those numbers to fill forms, save and calculate
 * classification data, check and submit a task, or delete the application. The class keeps no
 * fields, so every method works only through its request, its response and the given transaction.
 * Calculation and submission both depend on a model result stored on the classification record.
 */
package com.velvora.app.als.flow;

import com.velvora.app.als.bos.BusinessContractBos;
import com.velvora.app.als.bos.BusinessDuebillBos;
import com.velvora.app.als.bos.ClassifyRecordBos;
import com.velvora.app.als.bos.CodeBos;
import com.velvora.app.als.bos.FlowTaskBos;
import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.ql.Parser;
import com.velvora.are.lang.DateX;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.util.DataConvert;
import com.velvora.awe.ui.widget.HTMLControls;
import com.velvora.biz.classify.Classify;
import com.velvora.biz.classify.ClassifyAction;
import com.velvora.biz.workflow.FlowService;
import com.velvora.context.ASUser;
import com.velvora.dict.als.manage.NameManager;
import com.velvora.osf.ExecuteResult;
import com.velvora.osf.OSFContext;
import com.velvora.osf.common.BizException;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.message.BaseServiceMessage;
import com.velvora.osf.message.OsfJsonArray;
import com.velvora.osf.message.OsfJsonObject;
import com.velvora.osf.message.ServiceMessage2;
import com.velvora.osf.ow.service.OWService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ClassifyFlowService {

	/**
	 * 初始化流程
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult initFlow(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx)
			throws Exception {
		String applyType = request.getBody().getString("applyType");// 申请类型
		String bizNo = request.getBody().getString("bizNo");// 借据编号
		String accountMonth = request.getBody().getString("accountMonth");// 资产五级分类月份
		String modelNo = request.getBody().getString("modelNo");// 模型编号
		String resultType = request.getBody().getString("resultType");// 财务数据类型
		String orgId = request.getSysHead().getOrgId();
		String userId = request.getSysHead().getUserId();

		// resultType is passed both as the first and as the sixth argument; the returned serial
		// number is then used as the flow object number.
		String classifySerialno = ClassifyAction.addClassify(tx, resultType, bizNo, accountMonth, modelNo, resultType,
				userId, orgId);

		FlowService fs = new FlowService();
		// The flow is started on the classification serial number just created in the same
		// transaction, so both records are written together or not at all.
		Map<String, BizObject> result = fs.initFlow(applyType, classifySerialno, userId, tx);

		// The map returned by the flow service must hold a "task" entry; its SerialNo is what
		// later calls send back as taskNo.
		String ftSerialNo = result.get("task").getString("SerialNo");
		response.getBody().getElement("taskSerialNo").setValue(ftSerialNo);
		response.getBody().getElement("classifySerialNo").setValue(classifySerialno);

		return ExecuteResult.createOkResult();
	}

	/**
	 * 删除申请
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult cancelApply(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx)
			throws Exception {
		// objectNo serves both as the flow object number and as the classification record number,
		// which matches how initFlow started the flow on the classification serial number.
		String objectType = request.getBody().getString("objectType");
		String objectNo = request.getBody().getString("objectNo");
		// 审批申请撤销
		FlowService fs = new FlowService();
		// 删除流程数据
		fs.delete(objectNo, objectType, tx);
		// 删除风险分类记录
		Classify.deleteClassify(objectNo, tx);

		// The response body gets no fields here; only the result code and message tell the caller
		// the deletion went through.
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "删除成功");
	}

	/**
	 * 获取申请列表
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult getApplyList(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx)
			throws Exception {

		String applyType = (String) request.getBody().getElement("applyType").getValue();// 申请类型
		String phaseType = (String) request.getBody().getElement("phaseType").getValue();// 阶段类型
		String objectType = (String) request.getBody().getElement("objectType").getValue();// 申请对象类型
		String userId = request.getSysHead().getUserId();

		ClassifyRecordBos crdao = new ClassifyRecordBos();
		// 获取分页列表数据
		List<BizObject> list = crdao.findApplyingClassifyRecords(applyType, phaseType, objectType, userId);
		// The total comes from a separate count query, so the two numbers differ when the list is
		// a page of a larger set.
		int totalRows = crdao.countApplyingClassifyRecords(applyType, phaseType, objectType, userId);
		response.getAppHead().setReturnRows(list.size());
		response.getAppHead().setTotalRows(totalRows);

		OsfJsonArray applyList = (OsfJsonArray) response.getBody().getValue("applyList");
		for (BizObject bo : list) {
			// Each record gets a new element in the response's applyList array; setValue copies
			// the record's fields into it before the display names below are added.
			OsfJsonObject apply = (OsfJsonObject) applyList.newElement().getValue();
			apply.setValue(bo);

			// 业务品种、币种名称显示
			String businessType = bo.getString("businessType");
			String businessCurrency = bo.getString("businessCurrency");
			String finallyResult = bo.getString("finallyResult");

			apply.getElement("businessTypeName").setValue(NameManager.getBusinessName(businessType));
			apply.getElement("currencyName").setValue(NameManager.getItemName("Currency", businessCurrency));
			// The three name lookups turn codes into readable text: the business type through its
			// own lookup, and currency and result through the "Currency" and "ClassifyResult" code
			// lists.
			apply.getElement("finallyResultName").setValue(NameManager.getItemName("ClassifyResult", finallyResult));
		}

		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取审批列表
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult getApproveList(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx)
			throws Exception {

		String flowNo = (String) request.getBody().getElement("flowNo").getValue();// 流程编号
		String phaseNo = (String) request.getBody().getElement("phaseNo").getValue();// 阶段编号
		String objectType = (String) request.getBody().getElement("objectType").getValue();// 申请对象类型
		String userId = request.getSysHead().getUserId();
		// finishFlag selects finished tasks only when it equals "Y" in any letter case; null or
		// any other value selects unfinished ones.
		String finishFlag = (String) request.getBody().getElement("finishFlag").getValue();

		ClassifyRecordBos crdao = new ClassifyRecordBos();
		// 获取列表数据
		List<BizObject> list = crdao.findApprovingClassifyRecords(flowNo, phaseNo, objectType, userId,
				"Y".equalsIgnoreCase(finishFlag));

		OsfJsonArray approveList = (OsfJsonArray) response.getBody().getValue("approveList");
		for (BizObject bo : list) {
			OsfJsonObject approve = (OsfJsonObject) approveList.newElement().getValue();
			approve.setValue(bo);

			// 风险分类结果显示
			String finallyResult = bo.getString("finallyResult");
			// Only the classification result gets a display name here, unlike the apply list,
			// which also names business type and currency.
			approve.getElement("finallyResultName").setValue(NameManager.getItemName("ClassifyResult", finallyResult));
		}

		return ExecuteResult.createOkResult();
	}

	/**
	 * 更新风险分类结果
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult updateClassifyModelResult(ServiceMessage2 request, ServiceMessage2 response,
			JBOTransaction tx) throws Exception {
		String sSerialNo = request.getBody().getString("classifySerialNo");

		// Recomputes and stores the model result on the classification record given by
		// classifySerialNo; the response body is left empty.
		ClassifyAction.UpdateClassifyModelResult(sSerialNo, tx);

		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "更新成功");
	}

	/**
	 * 获取风险分类结果
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult getClassifyModelResult(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx)
			throws Exception {
		String sSerialNo = request.getBody().getString("classifySerialNo");
		String result = ClassifyAction.getClassifyModelResult(sSerialNo, tx);
		// The result is returned under the key "modeResult" and may be empty when the model has
		// not been calculated yet.
		response.getBody().getElement("modeResult").setValue(result);

		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取成功");
	}

	/**
	 * 获取分类阶段意见
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult getClassifyOpinion(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx)
			throws Exception {
		String dono = request.getBody().getString("dono");// 表单代码
		String serialNo = request.getBody().getString("taskNo");// 任务流水号
		String classifyObjectNo = request.getBody().getString("classifyObjectNo");// 风险分类申请编号
		String classifyObjectType = request.getBody().getString("classifyObjectType");// 申请对象类型
		String resultType = request.getBody().getString("resultType");// 财务数据类型
		String userId = request.getSysHead().getUserId();
		String orgId = request.getSysHead().getOrgId();

		// 查询OW表单相关数据
		ServiceMessage2 smIn = (ServiceMessage2) BaseServiceMessage
				.createRequestMessage(OSFManager.getServiceMeta("ow." + dono + ".get"));
		// The form service name is built from dono, so a value "X" calls the service "ow.X.get",
		// and the task serial number selects which saved opinion to load.
		smIn.getBody().putElement("SerialNo", serialNo);
		ServiceMessage2 smOut = (ServiceMessage2) BaseServiceMessage
				.createResponseMessage(smIn);

		new OWService().get(smIn, smOut);
		Json owresult = smOut.getBody().getJson("owresult");
		// SerialNo is set again because the loaded form may not carry the task number when no
		// opinion has been saved for it yet.
		owresult.getElement("SerialNo").setValue(serialNo);

		// 查询流程相关数据
		BizObject otherinfo = (BizObject) ClassifyAction.findClassifyRecord(resultType, classifyObjectNo);

		// 初始化表单数据
		if (owresult.getValue("ObjectNo") == null) {
			// A missing ObjectNo marks a form that has never been saved, so the input user, org
			// and today's date are filled in only for that case and kept from the saved form
			// otherwise.
			ASUser user = ASUser.getUser(userId);
			owresult.getElement("SerialNo").setValue(serialNo);
			owresult.getElement("InputOrg").setValue(orgId);
			owresult.getElement("InputOrgName").setValue(user.getOrgName());
			owresult.getElement("InputUser").setValue(userId);
			owresult.getElement("InputUserName").setValue(user.getUserName());
			owresult.getElement("InputTime").setValue(DateX.format(DateX.today()));
		}
		// The fields from here on are always overwritten from the classification record, so the
		// form shows the current record even when a saved opinion holds older values.
		owresult.getElement("ObjectNo").setValue(classifyObjectNo);
		owresult.getElement("ObjectType").setValue(classifyObjectType);
		owresult.getElement("CustomerID").setValue(otherinfo.getString("CustomerID"));
		owresult.getElement("CustomerName").setValue(otherinfo.getString("CustomerName"));
		owresult.getElement("BusinessCurrency").setValue(otherinfo.getString("BusinessCurrency"));
		owresult.getElement("PhaseChoice").setValue(otherinfo.getString("ObjectNo"));
		owresult.getElement("BusinessTypeName").setValue(NameManager.getBusinessName(otherinfo.getString("BusinessType")));
		owresult.getElement("Balance").setValue(DataConvert.toMoney(otherinfo.getDouble("Balance")));
		owresult.getElement("AccountMonth").setValue(otherinfo.getString("AccountMonth"));
		// PhaseOpinion1 receives the record's SecondResult, the calculated classification, so the
		// reviewer sees it beside their own opinion.
		owresult.getElement("PhaseOpinion1").setValue(otherinfo.getString("SecondResult"));

		if (owresult.getString("PhaseOpinion") != null) {
			// Trimming runs only when an opinion exists; a null opinion is left as it is.
			owresult.getElement("PhaseOpinion").setValue(owresult.getString("PhaseOpinion").trim());
		}

		response.getBody().getElement("owresult").setValue(owresult);

		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取成功");
	}

	/**
	 * 风险分类提交检查
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult submitCheck(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx)
			throws Exception {

		String taskNo = request.getBody().getString("taskNo");
		String userId = request.getSysHead().getUserId();

		BizObject task = new FlowTaskBos().getObject(tx, taskNo);
		String taskUserId = task.getString("userId");
		String endTime = task.getString("endTime");
		String message = "";
		// 检查用户合法性
		Locale loc = OSFContext.getContext().userLocale();
		// Each check below replaces message instead of appending to it, so only the last failing
		// check is reported; a wrong user with no model result reports code 2000, not 1005.
		if (!userId.equals(taskUserId))
			message = new BizException(1005, new Object[] { userId, "流程任务" + taskNo }).getErrorMessage(loc);
		if (!StringX.isEmpty(endTime))
			message = new BizException(1802, new Object[] { taskNo }).getErrorMessage(loc);
		// 模型结果是否计算
		String sCRSerialNo = task.getString("objectNo");// 风险分类申请流水号
		// The model result is looked up even when an earlier check failed, so this call must not
		// depend on the user owning the task.
		String result = ClassifyAction.getClassifyModelResult(sCRSerialNo, tx);
		if (StringX.isEmpty(result))
			message = new BizException(2000, new Object[] { sCRSerialNo }).getErrorMessage(loc);

		// passed is true only when no check set a message; this method never throws for a failed
		// check, unlike submit.
		response.getBody().getElement("passed").setValue(StringX.isEmpty(message));
		response.getBody().getElement("message").setValue(message);

		return ExecuteResult.createOkResult();
	}

	/**
	 * 风险分类节点提交
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult submit(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception {

		String taskNo = request.getBody().getString("taskNo");
		String phaseAction = request.getBody().getString("phaseAction");
		String phaseOpinion = request.getBody().getString("phaseOpinion");
		String userId = request.getSysHead().getUserId();

		// 检查用户合法性
		BizObject task = new FlowTaskBos().getObject(tx, taskNo);
		String taskUserId = task.getString("userId");
		String endTime = task.getString("endTime");
		// These are the same three checks as in submitCheck, but the first failure throws, so
		// nothing is committed and the caller gets that error.
		if (!userId.equals(taskUserId))
			throw new BizException(1005, new Object[] { userId, "流程任务" + taskNo });
		if (!StringX.isEmpty(endTime))
			throw new BizException(1802, new Object[] { taskNo });
		// 模型结果是否计算
		String sCRSerialNo = task.getString("objectNo");// 风险分类申请流水号
		String result = ClassifyAction.getClassifyModelResult(sCRSerialNo, tx);
		if (StringX.isEmpty(result))
			throw new BizException(2000, new Object[] { sCRSerialNo });

		// 提交节点到下一步
		FlowService flowService = new FlowService();
		if (!StringX.isSpace(phaseAction))
			phaseAction = phaseAction.replace("@", ",");
		// The empty fourth argument is passed as is; commitAction moves the task to the next phase
		// within this transaction.
		flowService.commitAction(taskNo, phaseAction, phaseOpinion, "", tx);

		// 更新风险分类信息
		ClassifyAction.UpdateClassifyModelResult(sCRSerialNo, tx);

		response.getBody().getElement("isSuccess").setValue("success");

		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取风险分类数据
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult getClassifyData(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx)
			throws Exception {

		String classifyObjectType = request.getBody().getString("classifyObjectType");
		String classifyObjectNo = request.getBody().getString("classifyObjectNo");
		String classifySerialNo = request.getBody().getString("classifySerialNo");
		// Building the Classify object loads the data items and the record's month and results
		// used below.
		Classify classify = new Classify(classifyObjectType, classifyObjectNo, classifySerialNo, tx);
		List<BizObject> dataList = classify.getDataList();

		String customerName = "";
		String businessName = "";
		BizObject business = null;
		// classifyObjectType must not be null, because equals is called on it; any other type
		// leaves business null, so the customer and business names stay empty.
		if (classifyObjectType.equals("BusinessContract")) {
			business = new BusinessContractBos().getObjectById(tx, classifyObjectNo);
		} else if (classifyObjectType.equals("BusinessDueBill")) {
			business = new BusinessDuebillBos().getObjectById(tx, classifyObjectNo);
		}
		if (business != null) {
			customerName = business.getString("CustomerName");
			// 业务品种名称显示
			businessName = NameManager.getBusinessName(business.getString("BusinessType"));
		}
		// The parts are joined with single spaces, so with no business found the text becomes two
		// spaces followed by the account month.
		String classifyInfo = customerName + " " + businessName + " " + classify.AccountMonth;
		String classifyResult = classify.SecondResult;
		// A name is looked up only when a result exists, because getString is called directly on
		// the code item.
		String classifyResultName = StringX.isEmpty(classifyResult) ? ""
				: (new CodeBos()).getCodeItem(tx, "ClassifyResult", classifyResult).getString("itemName");

		response.getBody().getElement("classifyInfo").setValue(classifyInfo);
		response.getBody().getElement("classifyResultName").setValue(classifyResultName);

		OsfJsonArray classifydatalist = (OsfJsonArray) response.getBody().getValue("classifydatalist");
		for (BizObject bo : dataList) {
			OsfJsonObject classifydata = (OsfJsonObject) classifydatalist.newElement().getValue();
			classifydata.setValue(bo);

			// 数据项显示
			String valueCode = bo.getString("ValueCode");
			String itemValue = bo.getString("ItemValue");
			if (StringX.isEmpty(itemValue)) {
				// An empty item value is written as "", so the client never receives a null
				// ItemValue.
				classifydata.getElement("ItemValue").setValue("");
			}
			// The options are built from the item's ValueCode, with the current ItemValue passed
			// along to the generated select.
			String valueCodeOptions = HTMLControls.generateDropDownSelect(valueCode, itemValue);
			classifydata.getElement("valueCodeOptions").setValue(valueCodeOptions);
		}

		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "成功获取风险分类数据");
	}

	/**
	 * 保存风险分类数据
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult saveClassifyData(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx)
			throws Exception {

		String objectType = request.getBody().getString("classifyObjectType");
		String objectNo = request.getBody().getString("classifyObjectNo");
		String serialNo = request.getBody().getString("classifySerialNo");
		String classifydatas = request.getBody().getString("classifydatas");
		// classifydatas arrives as a JSON string and is decoded before saving; text that does not
		// parse ends the call with an exception before anything is written.
		Json classifydatajo = JsonDecoder.decode(classifydatas);

		// 保存风险分类数据
		Classify.updateClassifyData(objectType, objectNo, serialNo, classifydatajo, tx);

		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "该期资产风险分类数据保存完成！");
	}

	/**
	 * 测算风险分类数据
	 * 
	 * @param request
	 * @param response
	 * @param tx
	 * @throws Exception
	 */
	public ExecuteResult calcClassifyData(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx)
			throws Exception {
		ExecuteResult er = null;
		
		String objectType = request.getBody().getString("classifyObjectType");
		String objectNo = request.getBody().getString("classifyObjectNo");
		String serialNo = request.getBody().getString("classifySerialNo");
		String classifydatas = request.getBody().getString("classifydatas");
		Json classifydatajo = JsonDecoder.decode(classifydatas);

		// 保存风险分类数据
		Classify.updateClassifyData(objectType, objectNo, serialNo, classifydatajo, tx);

		// 测算风险分类数据
		Classify classify = new Classify(objectType, objectNo, serialNo, tx);
		// The expression functions are registered before getValue and classify, which evaluate the
		// model's expressions.
		String[] functions = { "concat", "nvl", "substr" };// 注册扩展表达式函数
		for (int i = 0; i < functions.length; i++) {
			Parser.registerFunction(functions[i]);
		}
		// getValue runs outside the try block, so if it throws, the exception leaves the method
		// and the results are not cleared.
		classify.getValue();

		try {
			classify.classify();
			er = ExecuteResult.createResult(ExecuteResult.OK_CODE, "该期资产风险分类测算完成！");
		} catch (Exception e) {
			ARE.getLog(getClass()).error("该期资产风险分类测算没有正常完成！", e);
			// 测算失败，必须把测算结果的初始值清空
			classify.FirstResult = "";
			classify.SecondResult = "";
			classify.updateRecord();
			// Failure is reported with code "999", but the method still goes on to fill the
			// response fields below.
			er = ExecuteResult.createResult("999", "该期资产风险分类测算没有正常完成！");
		}

		String classifyResult = classify.SecondResult;
		String classifyResultName = "";
		// The code item can be null, for instance after a failure has cleared SecondResult, so the
		// name is set only when an item was found and stays empty otherwise.
		BizObject code = (new CodeBos()).getCodeItem(tx, "ClassifyResult", classifyResult);
		if (code != null) {
			classifyResultName = code.getString("itemName");
		}

		response.getBody().getElement("classifyResult").setValue(classifyResult);
		response.getBody().getElement("classifyResultName").setValue(classifyResultName);

		// The code set in the try block is returned: OK after a successful calculation, "999"
		// after a failed one.
		return er;
	}
}
