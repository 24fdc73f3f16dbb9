/*
 * Exposes workflow operations as request/response service methods for starting flows, building
 * application and approval menus and trees, inspecting task state, submitting, returning or taking
 * back tasks, and handling phase opinions. Each method reads named fields from the request body
 * and often falls back to the system-header user id. It then delegates to FlowService, FlowTask,
 * ApplyManager, ApproveManager or the CodeBos, FlowTaskBos and FlowOpinionBos data objects.
 * Results are written into named response body elements, and the method returns an OK
 * ExecuteResult. The class holds no fields, so calls share only the JBOTransaction passed in.
 * Errors either propagate as BizException or, in deleteOpinion, come back as a non-OK result code.
 */
package com.velvora.app.als.flow;

import com.velvora.app.als.bos.CodeBos;
import com.velvora.app.als.bos.FlowOpinionBos;
import com.velvora.app.als.bos.FlowTaskBos;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.ql.Parser;
import com.velvora.are.lang.StringX;
import com.velvora.biz.workflow.ApplyManager;
import com.velvora.biz.workflow.ApproveManager;
import com.velvora.biz.workflow.FlowService;
import com.velvora.biz.workflow.FlowTask;
import com.velvora.osf.ExecuteResult;
import com.velvora.osf.common.BizException;
import com.velvora.osf.message.OsfJsonArray;
import com.velvora.osf.message.OsfJsonObject;
import com.velvora.osf.message.ServiceMessage2;

import java.util.List;
import java.util.Map;

/**
 * Stateless service class: every method builds its own FlowService or data object per call, so
 * methods can be called in any order and from separate requests without shared setup.
 */
public class CommonFlowService
{	
	/**
	 * 流程对外初始化接口
	 * @param request 请求报文：<br>
	 * 	<li>applyType[String]：申请类型。
	 * 	<li>objectNo[String]：申请编号（即ApplyNo）。
	 * 	<li>userId[String]：用户代码。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 *  <li>taskSerialNo[String]：初始化的任务流水号。
	 */
	public ExecuteResult initflow(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String applyType = request.getBody().getString("applyType");//获取流程类型参数
		String objectNo = request.getBody().getString("objectNo");//获取流程对象编号参数
		String userId = request.getBody().getString("userId");//获取用户代码
		// A userId supplied in the body wins; only an empty one is replaced by the caller identity
		// from the system header, so clients may omit it.
		if(StringX.isEmpty(userId))userId = request.getSysHead().getUserId();

		// Validation runs after the userId fallback and checks only applyType and objectNo,
		// raising code 1003 with this method name and the missing field name; userId itself is
		// never required.
		if (StringX.isEmpty(applyType)) throw new BizException(1003, "CommonFlowService.initflow", "applyType");
		if (StringX.isEmpty(objectNo)) throw new BizException(1003, "CommonFlowService.initflow", "objectNo");

		FlowService fs = new FlowService();
		// initFlow returns several business objects keyed by role; only the "task" entry is read
		// here, and its SerialNo is what the caller later uses as the task serial number.
		Map<String,BizObject> result = fs.initFlow(applyType, objectNo, userId, tx);
		//组织返回参数
		String ftSerialNo = result.get("task").getAttribute("SerialNo").getString();
	 	response.getBody().getElement("taskSerialNo").setValue(ftSerialNo);
	 	
	 	return ExecuteResult.createOkResult();
	}

	/**
	 * 获取申请用户信息
	 * @param request 请求报文：<br>
	 * 	<li>applyType[String]：申请类型。
	 * 	<li>phaseType[String]：阶段类型；如果为空，表示获取申请信息；不为空，表示获取指定阶段用户信息。
	 * 	<li>userId[String]：用户代码。
	 * @param (response) 返回报文：<br>
	 *  <li>buttonArr[JSONArray]：申请功能菜单。
	 * @throws Exception
	 */
	public ExecuteResult getApplyManager(ServiceMessage2 request, ServiceMessage2 response) throws Exception
	{
		String applyType = request.getBody().getString("applyType");//获取流程类型参数
		String phaseType = request.getBody().getString("phaseType");//获取流程阶段类型参数
		String userId = request.getBody().getString("userId");//获取用户代码
		if(StringX.isEmpty(userId))userId = request.getSysHead().getUserId();

		if (StringX.isEmpty(applyType)) throw new BizException(1003, "CommonFlowService.getApplyManager", "applyType");

		ApplyManager am = null;
		// Three constructor choices: with phaseType and userId the manager is built for that
		// user's phase; with phaseType but no userId (only possible when the header is also empty)
		// a two-argument form is used; with no phaseType only applyType is given, meaning
		// application-level information.
		if(!StringX.isEmpty(phaseType)) {
			if(!StringX.isEmpty(userId)) am = new ApplyManager(applyType, phaseType, userId);
			else am = new ApplyManager(applyType, phaseType);
		}
		else {
			am = new ApplyManager(applyType);
		}
	
		// dono, flowNo and initPhase come straight from the manager; nothing is checked for null
		// here, so whatever the manager holds is echoed.
		response.getBody().getElement("dono").setValue(am.getDono());
		response.getBody().getElement("flowNo").setValue(am.getFlowNo());
		response.getBody().getElement("initPhase").setValue(am.getInitPhase());
		//流程过程信息
		response.getBody().getElement("objectType").setValue(am.getObjectType());
		response.getBody().getElement("whereClause").setValue(am.getWhereClause());
		//返回菜单
		if(am.getButtonArr()!=null){
			OsfJsonArray array = (OsfJsonArray)response.getBody().getValue("buttonArr");
			for(String[] attr : am.getButtonArr()){
				// newElement appends a fresh object to the response array, so rows come out in the
				// same order the manager returns them.
				OsfJsonObject attrJson = (OsfJsonObject)array.newElement().getValue();
				attrJson.getElement("enabled").setValue(attr[0]);
				attrJson.getElement("attribute1").setValue(attr[1]);
				attrJson.getElement("attribute2").setValue(attr[2]);
				attrJson.getElement("text").setValue(attr[3]);
				attrJson.getElement("tips").setValue(attr[4]);
				attrJson.getElement("action").setValue(attr[5]);
			}
		}
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取审批用户信息
	 * @param request 请求报文：<br>
	 * 	<li>approveType[String]：审批类型。
	 * 	<li>flowNo[String]：流程编号。
	 * 	<li>phaseNo[String]：阶段编号。
	 * 	<li>finishFlag[Stirng]：是否完了标志。Y:已完成的；N:未完成的。
	 * 	<li>userId[String]：用户代码。
	 * @param (response) 返回报文：<br>
	 *  <li>buttonArr[JSONArray]：审批功能菜单。
	 * @throws Exception
	 */
	public ExecuteResult getApproveManager(ServiceMessage2 request, ServiceMessage2 response) throws Exception
	{
		String approveType = request.getBody().getString("approveType");//获取审批类型参数
		String flowNo = request.getBody().getString("flowNo");//获取流程编号
		String phaseNo = request.getBody().getString("phaseNo");//获取阶段编号
		String finishFlag = request.getBody().getString("finishFlag");//获取完成标志
		String userId = request.getBody().getString("userId");//获取用户代码
		if(StringX.isEmpty(userId))userId = request.getSysHead().getUserId();

		// Only approveType is required; flowNo, phaseNo and finishFlag go to ApproveManager as
		// received and may be null.
		if (StringX.isEmpty(approveType)) throw new BizException(1003, "CommonFlowService.getApproveManager", "approveType");

		ApproveManager am = new ApproveManager(approveType,flowNo,phaseNo,finishFlag,userId);
	
		// Unlike getApplyManager, this response carries no flowNo or initPhase, only dono,
		// objectType, whereClause and the buttons.
		response.getBody().getElement("dono").setValue(am.getDono());
		//流程过程信息
		response.getBody().getElement("objectType").setValue(am.getObjectType());
		response.getBody().getElement("whereClause").setValue(am.getWhereClause());
		//返回菜单
		if(am.getButtonArr()!=null){
			// Same six-position button layout as in getApplyManager.
			OsfJsonArray array = (OsfJsonArray)response.getBody().getValue("buttonArr");
			for(String[] attr : am.getButtonArr()){
				OsfJsonObject attrJson = (OsfJsonObject)array.newElement().getValue();
				attrJson.getElement("enabled").setValue(attr[0]);
				attrJson.getElement("attribute1").setValue(attr[1]);
				attrJson.getElement("attribute2").setValue(attr[2]);
				attrJson.getElement("text").setValue(attr[3]);
				attrJson.getElement("tips").setValue(attr[4]);
				attrJson.getElement("action").setValue(attr[5]);
			}
		}
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取融资申请管理主树图
	 * @param request 请求报文：<br>
	 * 	<li>applyType[String]：流程类型。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 *  <li>items[Array]：树图。
	 */
	public ExecuteResult getApplyMain(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		// applyType is not checked for emptiness; a missing value simply finds no code item and
		// ends in the 1001 error below.
		String applyType = request.getBody().getString("applyType");//获取流程类型参数
		
		CodeBos dao = new CodeBos();
        //通过ApplyType代码库查找主树图代码
		BizObject applyItem = dao.getCodeItem(tx, "ApplyType", applyType);
		if(applyItem == null) throw new BizException(1001, "CODE_LIBRARY.ApplyType", applyType);
		String mainTree = applyItem.getString("ItemDescribe");
        //查找主树图下的所有树图节点
		List<BizObject> itemList = dao.findByCodeNo(tx, mainTree);
		OsfJsonArray items = (OsfJsonArray)response.getBody().getValue("items");//获取树图返回报文
		for(BizObject item:itemList){
			String ifDisplayed = item.getAttribute("isInuse").getString();//是否可见标志
			// Only nodes whose isInuse is exactly "1" are emitted; null, "0" or any other value is
			// skipped, so disabling a node is done through configuration.
			if(ifDisplayed == null || !"1".equals(ifDisplayed)) continue;
			String itemId = item.getAttribute("itemno").getString();	//ID
			String itemName = item.getAttribute("itemName").getString();//名称 
			// Attribute5 of each node holds the page URL, returned to the client under the key
			// "value".
			String url = item.getAttribute("Attribute5").getString();	//URL
			
			OsfJsonObject jsonItem = (OsfJsonObject)items.newElement().getValue();
			jsonItem.getElement("itemId").setValue(itemId);
			jsonItem.getElement("itemName").setValue(itemName);
			jsonItem.getElement("value").setValue(url);
		}
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取审批树图
	 * @param request 请求报文：<br>
	 * 	<li>userId[String]：用户代码。
	 * 	<li>approveType[String]：审批类型。
	 * 	<li>flowNo[String]：流程编号。
	 * 	<li>phaseNo[String]：阶段编号。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 *  <li>items[Array]：树图。
	 *  <li>selectedNodeName[String]：选中的节点。
	 * @throws BizException 没有找到相应的审批类型定义（CODE_LIBRARY.ApproveType），审批类型没有配置主树图（ItemDescribe），
	 * 		审批类型的主树图没有配置有效的正在进行中ItemNo，审批类型的主树图没有配置有效的已完成ItemNo
	 */
	public ExecuteResult getApproveMain(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String userId = request.getBody().getString("userId");
		if(StringX.isEmpty(userId))userId = request.getSysHead().getUserId();
		String approveType = request.getBody().getString("approveType");
		String specificFlowNo = request.getBody().getString("flowNo");
		String specificPhaseNo = request.getBody().getString("phaseNo");
		
		// Null inputs become empty text so the later isEmpty checks and the string concatenations
		// in the scripts work with "" instead of null.
		if(approveType==null) approveType = "";
		if(specificFlowNo==null) specificFlowNo = "";
		if(specificPhaseNo==null) specificPhaseNo = "";
		
		OsfJsonArray items = (OsfJsonArray)response.getBody().getValue("items");
		
		String itemName = "";	
		String objectType = "";
		String flowNos = "";
		String mainTreeCode = "";
		
		String sPageShow = "";
		
		CodeBos dao = new CodeBos();
		// The ApproveType code item supplies the flow numbers filter (Attribute2) and the main
		// tree code (ItemDescribe); a missing item or an empty tree code aborts with a
		// BizException before any tree node is built.
		BizObject approve = dao.getCodeItem(tx, "ApproveType",approveType);
		if(approve!=null){
			itemName = approve.getAttribute("ItemName").getString();
			objectType = approve.getAttribute("ItemAttribute").getString();
			flowNos = approve.getAttribute("Attribute2").getString();
			
			mainTreeCode = approve.getAttribute("ItemDescribe").getString();
			
			if (itemName == null) itemName = "";
			if (flowNos == null) flowNos = "";
			if (objectType == null) objectType = "";
			
			if(StringX.isEmpty(mainTreeCode)){
				throw new BizException("审批类型"+approveType+"没有配置主树图（ItemDescribe）！");
			}
		}
		else{
			throw new BizException("没有找到相应的审批类型定义（CODE_LIBRARY.ApproveType:"+approveType+"）！");
		}
		
		//获取正在进行的流程
		BizObject itemN = dao.getCodeItem(tx, mainTreeCode, "N");
		if(itemN == null){
			throw new BizException("审批类型"+approveType+"的主树图没有配置有效的ItemNo为N的树图节点");
		}
		String itemNameN = itemN.getAttribute("ItemName").getString();
		// An empty configured name falls back to the default label, but an empty Attribute5 path
		// is a hard error because every subitem script needs it.
		if(StringX.isEmpty(itemNameN)) itemNameN = "当前工作";
		String sTaskListPathN = itemN.getAttribute("Attribute5").getString();
		if(StringX.isEmpty(sTaskListPathN)){
			throw new BizException("审批类型"+approveType+"的主树图N树图节点未配置JSP路径Attribute5");
		}
		// Only the text before the first "@" is kept as the list page path; for example
		// "a/List.jsp@x" becomes "a/List.jsp", and a value without "@" is kept whole.
		sTaskListPathN = sTaskListPathN.split("@")[0];
		OsfJsonObject jsonItemN = (OsfJsonObject)items.newElement().getValue();
		jsonItemN.getElement("itemName").setValue(itemNameN);
		// The N node's subItems array receives one entry per unfinished task group returned below.
		OsfJsonArray subitems = (OsfJsonArray)jsonItemN.getValue("subItems");
		//找出当前用户的在办任务
		FlowTaskBos ftDao = new FlowTaskBos();
		// t counts how many rows have been chosen as the selected node, sDisplay holds the
		// selected label and sDefaultDisplay the first label seen when a specific node was
		// requested.
		int t = 0;
		String sDisplay = "";
		String sDefaultDisplay = "";
		// Each returned row is one flow/phase group for this user within the configured flow
		// numbers, with FlowNo, FlowName, PhaseType, PhaseNo, PhaseName and a WorkCount total.
		List<BizObject> unfinishedList = ftDao.findUnFinishedTasks(flowNos, userId);
		for(BizObject bo:unfinishedList){
			String sFlowNo = bo.getAttribute("FlowNo").getString();
			String sFlowName = bo.getAttribute("FlowName").getString();
			String sPhaseType = bo.getAttribute("PhaseType").getString();
			String sPhaseNo = bo.getAttribute("PhaseNo").getString();
			String sPhaseName = bo.getAttribute("PhaseName").getString();
			
			if(sPhaseType == null) sPhaseType = "";
			if(sPhaseNo == null) sPhaseNo = "";
			if(sPhaseName == null) sPhaseName = "";
			
			// Label format: flow name, "--", phase name, then the count; for flow "A", phase "B"
			// and WorkCount 3 it reads "A--B 3 件".
			sPageShow = sFlowName + "--" + sPhaseName + " " + bo.getAttribute("WorkCount").getInt() + " 件";
			
			int poolCount = ftDao.getPoolCount(sFlowNo,sPhaseNo,userId);
			// The pool count is appended only when at least one pooled task exists; with 2 pooled
			// tasks the label above becomes "A--B 3 件(其中任务池2件)".
			if(poolCount >= 1){
				sPageShow += "(其中任务池" + poolCount + "件)";
			}
			
			// When both a flow and phase are requested, the first label is kept as a fallback and
			// the label of the row matching both numbers becomes the selection, a later match
			// overwriting an earlier one. Without both numbers, only the first row is selected,
			// guarded by t == 0.
			if(!StringX.isEmpty(specificFlowNo)&&!StringX.isEmpty(specificPhaseNo)){
				if(StringX.isEmpty(sDefaultDisplay)){//设置一个默认菜单，如果没有找到指定节点，选中默认的
					sDefaultDisplay = sPageShow;
				}
				if(sFlowNo.equals(specificFlowNo)&&sPhaseNo.equals(specificPhaseNo)){
					sDisplay = sPageShow;
					t ++;
				}
			}
			else{
				if(t == 0){
					sDisplay = sPageShow;
					t ++;
				}
			}
			
			OsfJsonObject subItemN = (OsfJsonObject)subitems.newElement().getValue();
			subItemN.getElement("subItemName").setValue(sPageShow);
			// The script opens the phase list through parent.openPhase with the trimmed path,
			// approve type, phase type, flow number, phase number and the flag "N" for unfinished
			// work.
			subItemN.getElement("subItemScript").setValue("javascript:parent.openPhase(\""+sTaskListPathN+"\",\""+approveType+"\",\""+sPhaseType+"\",\""+sFlowNo+"\",\""+sPhaseNo+"\",\"N\")");
		}
		
		// If a specific node was requested but no row matched, the first row's label is used; with
		// no rows at all both stay empty and selectedNodeName is returned as "".
		if(StringX.isEmpty(sDisplay)){
			if(!StringX.isEmpty(sDefaultDisplay)){
				sDisplay = sDefaultDisplay;
			}
		}
		
		// The selection is written before the finished-work node is built, so the selected node
		// can only be one of the in-progress entries.
		response.getBody().getElement("selectedNodeName").setValue(sDisplay);
		
		//获取已完成的流程
		BizObject itemY = dao.getCodeItem(tx, mainTreeCode, "Y");
		if(itemY == null){
			throw new BizException("审批类型"+approveType+"的主树图没有配置有效的ItemNo为Y的树图节点");
		}
		String itemNameY = itemY.getAttribute("ItemName").getString();
		if(StringX.isEmpty(itemNameY)) itemNameY = "已完成工作";
		String sTaskListPathY = itemY.getAttribute("Attribute5").getString();
		if(StringX.isEmpty(sTaskListPathY)){
			throw new RuntimeException("审批类型"+approveType+"的主树图Y树图节点没配置JSP路径Attribute5");
		}
		// Same "@" trimming as for the N path.
		sTaskListPathY = sTaskListPathY.split("@")[0];
		OsfJsonObject jsonItemY = (OsfJsonObject)items.newElement().getValue();
		jsonItemY.getElement("itemName").setValue(itemNameY);
		// subitems is repointed to the Y node's array, so the entries below land under finished
		// work and not under the N node.
		subitems = (OsfJsonArray)jsonItemY.getValue("subItems");
		
		List<BizObject> finishedList = ftDao.findFinishedTasks(flowNos, userId);
		for(BizObject bo:finishedList){
			String sFlowNo = bo.getAttribute("FlowNo").getString();
			String sPhaseType = bo.getAttribute("PhaseType").getString();
			String sPhaseNo = bo.getAttribute("PhaseNo").getString();
			String sPhaseName = bo.getAttribute("PhaseName").getString();
			String sFlowName = bo.getAttribute("FlowName").getString();
			
			if(sPhaseType == null) sPhaseType = "";
			if(sPhaseNo == null) sPhaseNo = "";
			if(sPhaseName == null) sPhaseName = "";
			
			// Finished entries use the same label format but never show a pool count.
			sPageShow = sFlowName + "--" + sPhaseName + " " + bo.getAttribute("WorkCount").getInt() + " 件";
			
			OsfJsonObject subItemY = (OsfJsonObject)subitems.newElement().getValue();
			subItemY.getElement("subItemName").setValue(sPageShow);
			// Same script shape as the unfinished entries, except that the last argument is "Y".
			subItemY.getElement("subItemScript").setValue("javascript:parent.openPhase(\""+sTaskListPathY+"\",\""+approveType+"\",\""+sPhaseType+"\",\""+sFlowNo+"\",\""+sPhaseNo+"\",\"Y\")");
		}
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取流程可以跳转的选项
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 *  <li>flowNo[String]：流程编号。
	 *  <li>assignedTaskNo[String]：由哪个任务进行的分配。
	 *  <li>phaseChoices[Array]：阶段选项。
	 * @throws BizException 配置出错
	 */
	public ExecuteResult getChoiceList(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");//获取任务流水号
		// FlowTask is loaded from the task serial number within the transaction; its FlowNo and
		// AssignedTaskNo fields are read only after getChoiceList has run.
		FlowTask ft = new FlowTask(taskNo, tx);	
		
		String[] phaseChoices = ft.getChoiceList();
		
		response.getBody().getElement("flowNo").setValue(ft.FlowNo);
		response.getBody().getElement("assignedTaskNo").setValue(ft.AssignedTaskNo);
		// The phase choices array is set as a single response value rather than copied element by
		// element.
		response.getBody().getElement("phaseChoices").setValue(phaseChoices);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取流程可以跳转的选项
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * 	<li>phaseOpinion[String]：任务意见。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 *  <li>actionList[String]：用户可以进行的所有动作（空值表示使用默认值）
	 * @throws BizException 配置出错
	 */
	public ExecuteResult getActionList(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");//获取任务流水号
		String phaseOpinion = request.getBody().getString("phaseOpinion");//获取任务意见
		
		//注册Function，此步很重要，parser在生成SQL的时候遇到不能识别的function统一当字段处理
		Parser.registerFunction("concat");
		FlowService fs = new FlowService();

		String actionList = fs.getActionList(taskNo, phaseOpinion, tx);
		response.getBody().getElement("actionList").setValue(actionList);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取下一阶段属性
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * 	<li>phaseOpinion[String]：任务意见。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 *  <li>nextPhaseAttr[String]：下一阶段属性。
	 * @throws BizException 配置出错
	 */
	public ExecuteResult getNextPhaseAttr(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");//获取任务流水号
		String phaseOpinion = request.getBody().getString("phaseOpinion");//获取任务意见
		
		FlowService fs = new FlowService();	
		String nextPhaseAttr = fs.getNextPhaseAttr(tx, taskNo, phaseOpinion);
		response.getBody().getElement("nextPhaseAttr").setValue(nextPhaseAttr);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取下一阶段信息
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * 	<li>phaseAction[String]：任务操作。
	 * 	<li>phaseOpinion[String]：任务意见。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 *  <li>nextPhaseInfo[String]：下一阶段信息。
	 * @throws BizException 配置出错
	 */
	public ExecuteResult getNextPhaseInfo(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");	//获取任务流水号
		String phaseAction = null;
		// phaseAction is read only when the body actually contains a value; otherwise null is
		// passed on, letting getNextPhaseInfo choose its own default.
		if(request.getBody().getValue("phaseAction")!=null){
			phaseAction = request.getBody().getString("phaseAction");	//获取任务操作
		}
		String phaseOpinion = request.getBody().getString("phaseOpinion");	//获取任务意见
		
		FlowService fs = new FlowService();	
		String nextPhaseInfo = fs.getNextPhaseInfo(tx, taskNo, phaseAction, phaseOpinion);
		response.getBody().getElement("nextPhaseInfo").setValue(nextPhaseInfo);
		
		return ExecuteResult.createOkResult();
	}
	
	/**
	 * 获取当前流程阶段
	 * @param request 请求报文：<br>
	 * 	<li>objectType[String]：流程对象类型。
	 * 	<li>objectNo[String]：流程对象编号
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 *  <li>curPhaseNo[String]：当前流程阶段
	 * @throws BizException 没有参数objectType或objectNo
	 */
	public ExecuteResult getCurPhaseNo(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String objectType = request.getBody().getString("objectType");//获取对象类型
		String objectNo = request.getBody().getString("objectNo");
		
		FlowService fs = new FlowService();
		// Note the argument order: objectNo comes before objectType, the reverse of the order they
		// are read from the request.
		String curPhaseNo = fs.getCurPhaseNo(objectNo,objectType,tx);
		
		response.getBody().getElement("curPhaseNo").setValue(curPhaseNo);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取未完成的任务编号
	 * @param request 请求报文：<br>
	 * 	<li>objectType[String]：流程对象类型。
	 * 	<li>objectNo[String]：流程对象编号。
	 * 	<li>flowNo[String]：流程编号。
	 * 	<li>phaseNo[String]：阶段编号。
	 * 	<li>userId[String]：配置到用户上的流程。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 *  <li>ftSerialNo[String]：任务流水号。
	 * @throws BizException 没有参数flowNo或phaseNo
	 */
	public ExecuteResult getUnfinishedTaskNo(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String objectType = request.getBody().getString("objectType");
		String objectNo = request.getBody().getString("objectNo");
		String flowNo = request.getBody().getString("flowNo");
		String phaseNo = request.getBody().getString("phaseNo");
		String userId = request.getBody().getString("userId");
		// Same header fallback for userId as in the other methods.
		if(StringX.isEmpty(userId)) userId = request.getSysHead().getUserId();
		
		FlowService fs = new FlowService();
		// Arguments are passed in the order objectType, objectNo, flowNo, phaseNo, userId.
		String sFTSerialNo = fs.getUnfinishedTaskNo(objectType, objectNo, flowNo, phaseNo, userId, tx);
		response.getBody().getElement("ftSerialNo").setValue(sFTSerialNo);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 检测当前任务号是否需要输入意见
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 * <li>isSignOpinion[String]：返回yes表示存在可以没有意见的情况，否则返回no
	 * @throws BizException 任务不存在
	 */
	public ExecuteResult isSignOpinion(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");
		
		FlowService fs = new FlowService();
		// The boolean result is turned into the text "yes" or "no" for the response.
		String isSignOpinion = fs.isSignOpinion(taskNo, tx)?"yes":"no";
		
		response.getBody().getElement("isSignOpinion").setValue(isSignOpinion);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 检测当前任务的阶段是不是会议阶段
	 * @param request 请求报文：<br>
	 * 	<li>flowNo[String]：流程编号。
	 * 	<li>phaseNo[String]：阶段编号。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 * <li>isMeeting[String]：YES表示是会议节点
	 * @throws BizException 任务在配置文件中找不到，或者配置错误
	 */
	public ExecuteResult isMeeting(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String flowNo = request.getBody().getString("flowNo");
		String phaseNo = request.getBody().getString("phaseNo");
		
		FlowService fs = new FlowService();
		String isMeeting = fs.isMeeting(flowNo, phaseNo, tx);
		
		response.getBody().getElement("isMeeting").setValue(isMeeting);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 结束会议任务
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 * @throws BizException 任务不存在
	 */
	public ExecuteResult endMeetingTask(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");
		
		FlowService fs = new FlowService();
		// Nothing is written to the response; success is signalled only by returning without an
		// exception.
		fs.endMeetingTask(taskNo, tx);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 检测当前任务是不是可以继续执行
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 * <li>coundContinue[String]：返回yes表示可以继续执行，否则返回表示有错误的提示
	 * @throws BizException 任务不存在
	 */
	public ExecuteResult coundContinue(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");
		
		FlowService fs = new FlowService();
		String coundContinue = fs.coundContinue(taskNo, tx);
		
		response.getBody().getElement("coundContinue").setValue(coundContinue);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 检测当前任务是否已提交
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 * <li>isCommited[String]：任务是否已提交
	 * @throws BizException 任务不存在
	 */
	public ExecuteResult isCommited(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");
		
		FlowService fs = new FlowService();
		String isCommited = fs.isCommited(taskNo, tx);
		
		response.getBody().getElement("isCommited").setValue(isCommited);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 检测当前任务是不是重新发起审批使用的收回
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 * <li>isReCommitBack[String]：yes表示是重新发起审批使用的收回
	 * @throws BizException 任务不存在
	 */
	public ExecuteResult isReCommitBackTask(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");
		
		FlowService fs = new FlowService();
		String isReCommitBack = fs.isReCommitBackTask(taskNo, tx);
		
		response.getBody().getElement("isReCommitBack").setValue(isReCommitBack);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 检测下一阶段是不是会签阶段
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * 	<li>phaseAction[String]：流程跳转下一阶段的给定阶段号。
	 * 	<li>phaseOpinion[String]：流程跳转时写入流程表的意见。如果为fetch或back，直接走下一阶段；否则看后面配置。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 * <li>isJoinNode[String]：yes表示是会签阶段
	 * @throws BizException 任务不存在
	 */
	public ExecuteResult isJoinNode(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");
		String phaseAction = request.getBody().getString("phaseAction");
		String phaseOpinion = request.getBody().getString("phaseOpinion");
		
		FlowService fs = new FlowService();
		String isJoinNode = fs.isJoinNode(taskNo, phaseAction, phaseOpinion, tx);
		
		response.getBody().getElement("isJoinNode").setValue(isJoinNode);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 获取下一会签阶段的签署人员
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * 	<li>phaseAction[String]：流程跳转下一阶段的给定阶段号。
	 * 	<li>phaseOpinion[String]：流程跳转时写入流程表的意见。如果为fetch或back，直接走下一阶段；否则看后面配置。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 * <li>joinUserID[String]：先取任务池的用户再取该用户所以在的机构及其上级机构的所以用户，有则返回，无则在上级机构找这样找到总行
	 * @throws BizException 任务不存在
	 */
	public ExecuteResult getJoinUser(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");
		String phaseAction = request.getBody().getString("phaseAction");
		String phaseOpinion = request.getBody().getString("phaseOpinion");
		
		FlowService fs = new FlowService();
		String joinUserID = fs.getJoinUser(taskNo, phaseAction, phaseOpinion, tx);
		
		response.getBody().getElement("joinUserID").setValue(joinUserID);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 提交流程
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * 	<li>phaseAction[String]：流程跳转下一阶段的给定阶段号。
	 * 	<li>phaseOpinion[String]：流程跳转时写入流程表的意见。如果为fetch或back，直接走下一阶段；否则看后面配置。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 */
	public ExecuteResult submit(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");
		String phaseAction = request.getBody().getString("phaseAction");
		String phaseOpinion = request.getBody().getString("phaseOpinion");
		
		// Multiple target phases may arrive joined by "@" and are passed on joined by ","; for
		// example "0010@0020" becomes "0010,0020". Blank values are left as they are.
		if(!StringX.isSpace(phaseAction)){
			phaseAction = phaseAction.replace("@", ",");
		}
		
		FlowService fs = new FlowService();
		// The fourth argument is always empty text here.
		fs.commitAction(taskNo, phaseAction, phaseOpinion, "", tx);
		
		// isSuccess is set only after commitAction returns; any exception from it skips this line
		// and propagates.
		response.getBody().getElement("isSuccess").setValue("success");
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 收回申请
	 * @param request 请求报文：<br>
	 * 	<li>objectNo[String]：申请对象编号。
	 * 	<li>objectType[String]：申请对象类型。
	 * 	<li>flowNo[String]：申请流程编号。
	 * 	<li>userId[String]：用户代码。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 */
	public ExecuteResult takeBack(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String objectNo = request.getBody().getString("objectNo");
		String objectType = request.getBody().getString("objectType");
		String flowNo = request.getBody().getString("flowNo");
		String userId = request.getBody().getString("userId");
		if(StringX.isEmpty(userId)) userId = request.getSysHead().getUserId();
		
		FlowService fs = new FlowService();
		// takeBack reports success as the text "0"; any other text is treated as the error message
		// and thrown with code 9999.
		String msg = fs.takeBack(objectNo, objectType, flowNo, userId, tx);
		if("0".equals(msg)){
			return ExecuteResult.createResult(ExecuteResult.OK_CODE, "收回成功");
		}
		else{
			throw new BizException(9999,msg);
		}
	}

	/**
	 * 退回上一阶段
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 */
	public ExecuteResult backStep(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");
		
		FlowService fs = new FlowService();
		// Same convention as takeBack: "0" means success and anything else is raised as a 9999
		// BizException carrying that text.
		String msg = fs.backStep(taskNo, tx);
		if("0".equals(msg)){
			return ExecuteResult.createResult(ExecuteResult.OK_CODE, "退回上一阶段成功");
		}
		else{
			throw new BizException(9999,msg);
		}
	}

	/**
	 * 退回
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * 	<li>returnPoint[String]：退回节点。
	 * 	<li>recommit[boolean]：是否重新发起审批
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 */
	public ExecuteResult returnTask(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");
		String returnPoint = request.getBody().getString("returnPoint");
		// recommit counts as true only when the body value equals Boolean.TRUE, so it is false
		// when missing or when it is some other value such as the string "true".
		boolean recommit = Boolean.TRUE.equals(request.getBody().getValue("recommit"));

		FlowService fs = new FlowService();
		// When recommit is true the current task number is passed as the third argument; otherwise
		// empty text is passed.
		fs.returnTask(taskNo, returnPoint, recommit ? taskNo : "", tx);
		
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "退回到"+returnPoint+"成功");
	}

	/**
	 * 退回补充资料
	 * @param request 请求报文：<br>
	 * 	<li>taskNo[String]：任务流水号。
	 * 	<li>objectType[String]：申请类型。
	 * 	<li>objectNo[String]：申请编号（即ApplyNo）。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 */
	public ExecuteResult returnSupply(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String taskNo = request.getBody().getString("taskNo");
		String objectType = request.getBody().getString("objectType");
		String objectNo = request.getBody().getString("objectNo");
		
		FlowTaskBos ftDao = new FlowTaskBos();
		// The initial task of the object's flow is looked up by object type and number; a null
		// result means no initiating task exists and ends in a 1001 error naming the concatenated
		// type and number.
		String initTaskNo = ftDao.getInitTaskNo(objectType, objectNo);
		
		if(initTaskNo != null){
			FlowService fs = new FlowService();
			fs.returnSupply(taskNo, initTaskNo, tx);
			return ExecuteResult.createResult(ExecuteResult.OK_CODE, "退回补充资料成功");
		}
		else{
			throw new BizException(1001,"流程发起阶段",objectType + objectNo);
		}
	}
	
	/**
	 * 查找当前流程下可以退回的节点
	 * @param request 请求报文：<br>
	 * 	<li>objectNo[String]：对象编号。
	 * 	<li>flowNo[String]：流程编号。
	 * 	<li>phaseNo[String]：节点编号。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 * <li>taskList[Array]：可以退回到的节点列表。
	 */
	public ExecuteResult findReturnableTasks(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String objectNo = request.getBody().getString("objectNo");	//获取对象编号
		String flowNo = request.getBody().getString("flowNo");		//获取流程编号
		String phaseNo = request.getBody().getString("phaseNo");	//获取节点编号
		
		FlowTaskBos ftDao = new FlowTaskBos();
		List<BizObject> tasks = ftDao.findReturnableTasks(objectNo, flowNo, phaseNo);
		
		OsfJsonArray taskList = (OsfJsonArray) response.getBody().getValue("taskList");
		// The returnable task rows are put into the response as they are, without renaming fields
		// as the other list methods do.
		taskList.putElements(tasks);
	 	
	 	return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取成功");
	}
		
	/**
	 * 删除流程阶段意见
	 * @param request 请求报文：<br>
	 * 	<li>serialNo[String]：流水号。
	 * 	<li>opinionNo[String]：意见号。
	 * @param tx 事务控制组件。
	 * @param (response) 返回报文：<br>
	 */
	public ExecuteResult deleteOpinion(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{		
		String serialNo = request.getBody().getString("serialNo");//获取流水号
		String opinionNo = request.getBody().getString("opinionNo");//获取意见编号

		ExecuteResult er = null;
		// Any exception from the delete is caught and turned into result code "999", so callers
		// see a failure result instead of an exception and the exception details are not passed
		// on.
		try {
			FlowOpinionBos fob = new FlowOpinionBos();
			fob.deleteOpinion(tx, serialNo, opinionNo);
			er = ExecuteResult.createResult(ExecuteResult.OK_CODE, "意见删除成功!");
		}
		catch (Exception e) {
			er = ExecuteResult.createResult("999", "意见删除失败！");
		}
		return er;
	}

	/**
	 * 取消申请
	 * @param request 请求报文：
	 * 	<li>objectType[String]：流水对象类型。
	 * 	<li>objectNo[String]：流水对象编号。
	 * @param tx 事务控制组件
	 * @param (reponse) 返回报文:
	 * @throws BizException 错误码为9999或1003
	 */
	public ExecuteResult cancelApply(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		
		String objectType = request.getBody().getString("objectType");//申请类型
		String objectNo = request.getBody().getString("objectNo");//申请编号
		
		FlowService fs = new FlowService();
		// Note the argument order: objectNo comes before objectType.
		fs.delete(objectNo, objectType, tx);
		
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "取消成功");
	}
	
	/**
	 * 获取流程阶段的意见
	 * @param request 请求报文
	 * 	<li>objectType[String]：对象类型。
	 * 	<li>objectNo[String]：对象编号。
	 * 	<li>flowNo[String]：流程编号。
	 * 	<li>phaseNo[String]：阶段编号。
	 * @param tx 事务控制组件
	 * @param (reponse) 返回报文:
	 * 	<li>opinionList[Array]：意见列表。
	 */
	public ExecuteResult findOpinions(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{	
		String objectType = request.getBody().getString("objectType");//流水对象类型
		String objectNo = request.getBody().getString("objectNo");//流水对象编号
		String flowNo = request.getBody().getString("flowNo");//流程编号
		String phaseNo = request.getBody().getString("phaseNo");//阶段编号

		FlowTaskBos ftDao = new FlowTaskBos();
		// Each opinion row is mapped field by field into a response object with lower-camel keys,
		// keeping the order of the returned list.
		List<BizObject> opinionList = ftDao.findFlowOpinions(objectType, objectNo, flowNo, phaseNo);

		OsfJsonArray opinions = (OsfJsonArray) response.getBody().getValue("opinionList");
		for (BizObject opinionBo : opinionList) {
			String phaseName = opinionBo.getString("PhaseName");
			String userName = opinionBo.getString("UserName");
			String orgName = opinionBo.getString("OrgName");
			String beginTime = opinionBo.getString("BeginTime");
			String endTime = opinionBo.getString("EndTime");
			String phaseAction = opinionBo.getString("PhaseAction");
			String phaseOpinion = opinionBo.getString("PhaseOpinion");
			String opinionRightType = opinionBo.getString("OpinionRightType");
			String opinionRightPhases = opinionBo.getString("OpinionRightPhases");
			String opinionRightRoles = opinionBo.getString("OpinionRightRoles");

			OsfJsonObject opinion = (OsfJsonObject) opinions.newElement().getValue();
			opinion.getElement("phaseName").setValue(phaseName);
			opinion.getElement("userName").setValue(userName);
			opinion.getElement("orgName").setValue(orgName);
			opinion.getElement("beginTime").setValue(beginTime);
			opinion.getElement("endTime").setValue(endTime);
			opinion.getElement("phaseAction").setValue(phaseAction);
			
			// A null opinion becomes empty text; otherwise it is trimmed and each literal
			// backslash-r backslash-n sequence is turned into a real line break, so stored text
			// "ok\r\nfine" (with literal backslashes) is returned on two lines.
			phaseOpinion = phaseOpinion == null ? "" : phaseOpinion.trim().replace("\\r\\n", "\r\n");
			opinion.getElement("phaseOpinion").setValue(phaseOpinion);
			opinion.getElement("opinionRightType").setValue(opinionRightType);
			opinion.getElement("opinionRightPhases").setValue(opinionRightPhases);
			opinion.getElement("opinionRightRoles").setValue(opinionRightRoles);
		}

		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取流程阶段意见成功!");
	}

	/**
	 * 获取任务
	 * @param request 请求报文：<br>
	 * 	<li>flowNo[String]：流程编号。
	 * 	<li>phaseNo[String]：阶段编号。
	 * 	<li>userId[String]：用户代码。
	 * @param (response) 返回报文：<br>
	 *  <li>ftSerialNo[String]：任务流水号。
	 */
	public ExecuteResult fetchTask(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String flowNo = request.getBody().getString("flowNo");//获取流程编号
		String phaseNo = request.getBody().getString("phaseNo");//获取阶段编号
		String userId = request.getBody().getString("userId");	//获取用户代码
		
		FlowService fs = new FlowService();	
		// userId is passed exactly as received, with no header fallback; the argument order is
		// userId, flowNo, phaseNo.
		String ftSerialNo = fs.fetchTask(userId, flowNo, phaseNo, tx);
		response.getBody().getElement("ftSerialNo").setValue(ftSerialNo);
		
		return ExecuteResult.createOkResult();
	}

	/**
	 * 退回到任务池
	 * @param request 请求报文：<br>
	 * 	<li>objectType[String]：对象类型。
	 * 	<li>objectNo[String]：对象编号。
	 * 	<li>flowNo[String]：流程编号。
	 * 	<li>phaseNo[String]：阶段号。
	 * @param (response) 返回报文：
	 */
	public ExecuteResult returnTaskToPool(ServiceMessage2 request, ServiceMessage2 response, JBOTransaction tx) throws Exception
	{
		String objectType = request.getBody().getString("objectType");//获取对象类型
		String objectNo = request.getBody().getString("objectNo");	//获取对象编号
		String flowNo = request.getBody().getString("flowNo");	//获取流程编号
		String phaseNo = request.getBody().getString("phaseNo");	//获取流程阶段
		
		FlowService fs = new FlowService();	
		// Note the argument order: objectNo, objectType, phaseNo, flowNo.
		fs.returnTaskToPool(objectNo, objectType, phaseNo, flowNo,tx);
		
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "退回到任务池成功!");
	}
}
