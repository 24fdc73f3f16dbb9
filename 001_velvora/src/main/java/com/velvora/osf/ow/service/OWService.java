/*
 * Serves list, record and export requests for a configured data object named by the request's
 * dono, using OWListDao for queries and saves. Each request builds condition parameters from the
 * message body, runs the data, and writes results into the response variable of smOut. A handler
 * is resolved by class name from the model's configured business process and gets the DAO's
 * manager, the parameters and the model. Reads run add or edit customization on each loaded
 * object, then fill virtual fields and code labels. Saves pass through doSave, which orders
 * validation, defaults, before/after hooks and the DAO save.
 */
package com.velvora.osf.ow.service;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectKey;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.QueryResult;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DateX;
import com.velvora.are.lang.Element;
import com.velvora.are.lang.OperationContext;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.awe.util.FormatHelp;
import com.velvora.osf.ExecuteResult;
import com.velvora.osf.OSFContext;
import com.velvora.osf.common.BizException;
import com.velvora.osf.message.OsfJsonArray;
import com.velvora.osf.message.OsfJsonObject;
import com.velvora.osf.message.ServiceMessage2;
import com.velvora.osf.ow.common.AWEDataWindowCache;
import com.velvora.osf.ow.common.CacheFunctionReflectData;
import com.velvora.osf.ow.common.CatalogModel;
import com.velvora.osf.ow.common.LibraryModel;
import com.velvora.osf.ow.common.OWPage;
import com.velvora.osf.ow.dao.OWListDao;
import com.velvora.osf.ow.manager.OWServiceSource;
import com.velvora.osf.ow.meta.OWMetaComp;
import com.velvora.osf.ow.service.exports.ExportRule;
import com.velvora.osf.ow.service.exports.ExportSupport;
import com.velvora.osf.ow.service.exports.OWSupport;
import com.velvora.osf.ow.service.handler.BusinessProcess;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OWService {
	/**
	 * Row cap for export; it is static, so a value set through setExportMaxRow applies to every
	 * OWService instance at once.
	 */
	private static int EXPORT_MAX_ROWS = 1000;
	
	public static void setExportMaxRow(int count) {
		EXPORT_MAX_ROWS= count;
	}
	
	/**
	 * Copies each condition parameter the DAO declares from the top level of the request body; a
	 * missing key is stored with whatever getValue returns for it, and no declared parameters
	 * gives an empty object.
	 */
	private Json createParams(OWListDao dao, ServiceMessage2 smIn){
		Set<String> params = dao.getConditionParams();
		Json paramValues = Json.createObject();
		if (params == null || params.size() <= 0){
			return paramValues;
		}
		for (String sKey : params) {
			paramValues.putElement(sKey, smIn.getBody().getValue(sKey));
		}
		return paramValues;
	} 
	
	/**
	 * Same as createParams, but when the body has no value for a key it reads that key from the
	 * request variable object, so save requests can carry conditions inside the submitted record.
	 */
	private Json createParamsforSave(OWListDao dao, ServiceMessage2 smIn){
		Set<String> params = dao.getConditionParams();
		Json paramValues = Json.createObject();
		if (params == null || params.size() <= 0){
			return paramValues;
		}
		for (String sKey : params) {
			if(smIn.getBody().getValue(sKey) == null){
				paramValues.putElement(sKey, getRequestVarObject(smIn).getValue(sKey));
			}else{
				paramValues.putElement(sKey, smIn.getBody().getValue(sKey));
			}
		}
		return paramValues;	
	} 
	
	/**
	 * With no response variable name configured, the first element of the response body is used as
	 * the target container.
	 */
	private Json getResponseVarObject(ServiceMessage2 smIn,ServiceMessage2 smOut){
		String sName = smIn.serviceMeta().getResponseVarName();
		if(StringX.isEmpty(sName)){
			return (Json)smOut.getBody().getValue(0);
		}else{
			return (Json)smOut.getBody().getValue(sName);
		}
	}
	
	private Json getRequestVarObject(ServiceMessage2 smIn){
		String sName = smIn.serviceMeta().getRequestVarName();
		if(sName == null || sName.trim().length() == 0){
			return (Json)smIn.getBody().getValue(0);
		}else{
			return (Json)smIn.getBody().getValue(sName);
		}
	}
	
	/**
	 * A null dono is turned into an empty string before it is passed to OWListDao.
	 */
	private String getDono(ServiceMessage2 smIn){
		String dono = smIn.serviceMeta().getDono();
		if(dono == null){
			dono = "";
		}
		return dono;
	}
	
	/**
	 * One handler is built per call and reused for every object; each object is attached alone,
	 * then detached again, so a hook only sees the current row.
	 */
	private void runHandler(ServiceMessage2 smIn,OWListDao dao,List<BizObject> boList,Json paramValues) throws Exception{
		BusinessProcess handler = createCommonHandler(smIn, dao, paramValues);
		
		if(boList != null && boList.size() >   0){
			for( BizObject bo : boList){
				handler.setObjects(new BizObject[] { bo });
				// 状态2为新建对象
				boolean bNew = bo.getState() == 2;
				if (bNew) {
					handler.addCustomize(null);
				} else {
					handler.editCustomize(null);
				}
				handler.setObjects(null);
			}
		}
	}
	
	/**
	 * 处理虚拟字段和选项
	 * @param sjo
	 * @param dao
	 * @param obj
	 * @param language
	 * @throws Exception
	 */
	private void fillVirtualField(OsfJsonObject sjo,OWListDao dao,BizObject obj,String language)throws Exception{
		//虚拟字段
		if(dao.getModel().getVirtualField().size() > 0){
				// The virtual-field values are computed into this map, and only keys that already
				// exist as elements in sjo are written, so extra keys are ignored.
				Map mapv = new HashMap();
				CacheFunctionReflectData.setVirtualFieldValues(obj,dao.getModel(),mapv,language);
				Iterator iter = mapv.keySet().iterator();
				while (iter.hasNext()) {
					Object key = iter.next();
					String k= key.toString();
					Element e = sjo.getElement(k);
					if(e != null){
						e.setValue(mapv.get(k));
					}
				}
		}
		//处理选项
		if(dao.getCodes() != null){
				// Code lists are stored as flat pairs of code then label; for example
				// {"1","A","2","B"} with attribute value "2" writes "B" into the column's _LABEL
				// element. The lookup uses the upper-cased column name.
				for(int j=0;j < obj.getAttributeNumber();j++){
					String value = obj.getAttribute(j).getString();
					String colName = obj.getAttribute(j).getName();
					String[] codes = dao.getCodes().get(colName.toUpperCase());
					if(codes != null && sjo.getElement(colName+"_LABEL") != null){
						for(int k=0;k < codes.length; k+=2){
							if(codes[k].equals(value)){
								sjo.getElement(colName+"_LABEL").setValue(codes[k+1]);
							}
						}
					}
				}
		}
	}
	/**
	 * Pairs rows by position: result element i must be the JSON form of boList element i, which
	 * holds because callers fill result from boList just before.
	 */
	private void fillVirtualFields(OsfJsonArray result,OWListDao dao,List<BizObject> boList,String language)throws Exception{
		//虚拟字段和选项
		if(boList != null && boList.size() > 0){
			for(int i=0;i < boList.size();i++){
				BizObject obj = boList.get(i);
				OsfJsonObject sjo =(OsfJsonObject) result.getValue(i);
				fillVirtualField(sjo, dao, obj, language);
			}
		}
	}
	
	/**
	 * 列表的查询
	 * @param smIn
	 * @param smOut
	 * @return
	 * @throws Exception
	 */
	public ExecuteResult find(ServiceMessage2 smIn, ServiceMessage2 smOut) throws Exception {
		// Handlers run before the count and before the objects are copied into the response, so
		// customizations made in addCustomize or editCustomize are visible in the output.
		OWListDao dao = new OWListDao(smIn.getAppHead(),getDono(smIn));
		Json paramValues = createParams(dao,smIn);
		List<BizObject> boList = dao.query(paramValues);
		runHandler(smIn, dao, boList, paramValues);
		// 输出body
		int totalCount = dao.count(paramValues);

		smOut.getAppHead().setTotalRows(totalCount);
		
		smOut.getAppHead().setReturnRows(boList.size());
		
		OsfJsonArray result = (OsfJsonArray) getResponseVarObject(smIn, smOut);		
		result.putElements(boList);
		//处理选项和虚拟字段
		fillVirtualFields(result, dao, boList,OSFContext.getContext().userLocale().getLanguage());		
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取成功");		
	}
	
	/**
	 * 导出
	 * @param smIn
	 * @param smOut
	 * @return
	 * @throws Exception
	 */
	public ExecuteResult export(ServiceMessage2 smIn, ServiceMessage2 smOut) throws Exception {
		OWListDao dao = new OWListDao(smIn.getAppHead(),getDono(smIn));
		Json paramValues = createParams(dao,smIn);
		
		// The row count is taken before the query so an oversize export fails without loading
		// rows; with a cap of 1000, 1000 rows pass and 1001 are rejected.
		int totalCount = dao.count(paramValues,true);
		if(totalCount > EXPORT_MAX_ROWS){//超过导出上限的记录不能导出
			return ExecuteResult.createCommonError("导出的总记录数为" + totalCount  + ",超过了" + EXPORT_MAX_ROWS + "条的限制");
		}
		
		List<BizObject> boList = dao.query(paramValues);
		runHandler(smIn, dao, boList, paramValues);

		smOut.getAppHead().setTotalRows(totalCount);
		smOut.getAppHead().setReturnRows(boList.size());
		OsfJsonArray result = (OsfJsonArray) getResponseVarObject(smIn, smOut);		
		result.putElements(boList);
		//处理选项和虚拟字段
		fillVirtualFields(result, dao, boList,OSFContext.getContext().userLocale().getLanguage());		
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取成功");		
	}
	/**
	 * 导出大量数据
	 * @param smIn
	 * @param smOut
	 * @return
	 * @throws Exception
	 */
	public ExecuteResult exportLarge(ServiceMessage2 smIn, ServiceMessage2 smOut) throws Exception {
		String dono = getDono(smIn);
		CatalogModel model = CatalogModel.getCatalog(dono);
		// The body is copied into a plain Json object, which is then passed to loadQueryInfo and
		// to ExportSupport.export.
		Json queryParams = copyBody(smIn.getBody());

		OWSupport ows = new OWSupport();
		ows.loadQueryInfo(model, smIn.getAppHead(), queryParams);
		BizObjectQuery query = ows.getQuery();
		List<ExportRule> rules = ows.getRules();
		// Both the query and the rules must come back from loadQueryInfo; otherwise the request is
		// rejected as a parameter error.
		if (query != null && rules != null) {
			query.setResultLimit(new QueryResult.Limit());
			// Only the second element of the export result goes back to the caller, under result
			// code "99".
			String[] exportResult = ExportSupport.export(query, rules, model,queryParams);			
			return ExecuteResult.createResult("99", exportResult[1]);
		} else {
			throw new BizException("参数错误");
		}
	}
	
	private Json copyBody(OsfJsonObject body) {
		if (body == null)
			return null;
		Json result = Json.createObject();
		for (int i = 0; i < body.size(); i++) {
			JsonElement el = body.getElement(i);
			result.putElement(el.getName(), el.getValue());
		}
		return result;
	}
	
	/**
	 * Takes the first matching row, or a fresh object from dao.create when nothing matches, so
	 * callers always receive an object; the update flag is passed on to dao.query.
	 */
	private BizObject getObj(OWListDao dao,Json paramValues,boolean update)throws Exception{
		
		List<BizObject> boList =  dao.query(paramValues,update);
		BizObject bo = null;
		if(boList != null && boList.size() != 0){
			bo = boList.get(0);
		}else{
			bo = dao.create();
		}
		if(bo == null){
			bo = dao.create();
		}
		return bo;
	}
	
	/**
	 * 获取单笔记录
	 * @param smIn
	 * @param smOut
	 * @return
	 * @throws Exception
	 */
	public ExecuteResult get(ServiceMessage2 smIn, ServiceMessage2 smOut) throws Exception {
		String dono = getDono(smIn);
		OWListDao dao = new OWListDao(smIn.getAppHead(),dono);
		Json paramValues = createParams(dao,smIn);
		BizObject bo = getObj(dao, paramValues, false);
		
		// 设置默认值
		CatalogModel model = CatalogModel.getCatalog(dono);
		// Defaults are applied before the handler runs, and appendDefaultValues only touches
		// objects in new state, so existing records keep their stored values.
		appendDefaultValues(model, bo);
		
		CommonHandler handler = createCommonHandler(smIn, dao, paramValues);
		handler.setObjects(new BizObject[] { bo });
		// 状态2为新建对象
		boolean bNew = bo.getState() == 2;
		if (bNew) {
			handler.addCustomize(null);
		} else {
			handler.editCustomize(null);
		}
		handler.setObjects(null);
		OsfJsonObject result = (OsfJsonObject) getResponseVarObject(smIn, smOut);
		result.setValue(bo);
		fillVirtualField(result, dao, bo, OSFContext.getContext().userLocale().getLanguage());
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取成功");	
	}
	
	public ExecuteResult getMetaList(ServiceMessage2 request, ServiceMessage2 response)
			throws Exception {
		// The data object name here comes from the body field "dono", not from the service
		// metadata used by the other entry points.
		String dono = request.getBody().getString("dono");
		ExecuteResult er = null;
		try {
			OsfJsonObject body = response.getBody();
			CatalogModel cata = CatalogModel.getCatalog(dono);
			OWMetaComp comp = new OWMetaComp();
			comp.appendBody(cata, body);
			comp.appendGroupList(cata, body, "groupList");
			comp.appendMetaList(cata, body, "metaList");
			comp.appendValidateList(cata, body, "validateList");
			comp.appendEventList(cata, body, "eventList");
			comp.appendCodeList(body, "codeList");
			er = ExecuteResult.createOkResult();
		} catch (JBOException e) {
			ARE.getLog().error(e.toString(), e);
			// JBOException yields an error result with its code and a message localized to the
			// operation's user locale; any other exception is logged and rethrown as a new
			// Exception without its cause attached.
			er = ExecuteResult.createResult(e.getErrorCode(), e
					.getErrorMessage(new Locale(OperationContext.getContext()
							.get().getUserLocale())));
		} catch (Exception e) {
			ARE.getLog().error("获取元数据失败", e);
			throw new Exception("获取元数据失败");
		}

		return er;
	}
	
	/**
	 * 新增保存
	 * @param smIn
	 * @param smOut
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public ExecuteResult insert(ServiceMessage2 smIn, ServiceMessage2 smOut,JBOTransaction tx)	throws Exception {
		Json detail = getRequestVarObject(smIn);
		OWListDao dao = new OWListDao(smIn.getAppHead(),getDono(smIn));
		Json paramValues = createParamsforSave(dao,smIn);
		BizObject bo = dao.create();
		BizObjectKey key = bo.getKey();
		String keys = "";
		DataElement[] keyAttributes = key.getAttributes();
		// Key attributes are filled from the submitted record and their labels are joined with a
		// leading comma; substring(1) later drops it, so labels ID and Type read "ID,Type".
		for (int i = 0; i < keyAttributes.length; i++) {
			keys += "," + keyAttributes[i].getLabel();
			keyAttributes[i].setValue(detail.getValue(keyAttributes[i].getName()));
		}	
		// The duplicate check runs before the other attributes are copied, so an existing key is
		// reported without touching the new object.
		if(dao.getManager().getObject(key) != null){
			return ExecuteResult.createCommonError("主键字段["+keys.substring(1)+"]已存在!");
		}
		bo.setAttributesValue(detail);
		// The body must hold an "owresult" object with a boolean "novalid"; a true value skips
		// validation inside doSave.
		boolean novalid = (Boolean) ((OsfJsonObject) smIn.getBody().getValue("owresult")).getValue("novalid");
		try{
			// Save failures are logged and turned into an error result instead of propagating, so
			// the caller sees a common error rather than an exception.
			doSave(bo,tx, dao,createCommonHandler(smIn, dao, paramValues),novalid);
		}catch(Exception e){
			ARE.getLog().error("新增保存失败", e);
			return ExecuteResult.createCommonError("新增保存失败");
		}
		((OsfJsonObject) getResponseVarObject(smIn, smOut)).setValue(bo);	
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "新增保存成功");		
	}
	/**
	 * 更新
	 * @param smIn
	 * @param smOut
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public ExecuteResult update(ServiceMessage2 smIn, ServiceMessage2 smOut,JBOTransaction tx)	throws Exception {
		Json detail = getRequestVarObject(smIn);
		OWListDao dao = new OWListDao(smIn.getAppHead(),getDono(smIn));
		Json paramValues = createParamsforSave(dao,smIn);
		// The row is loaded with the update flag; an empty result raises BizException 9999 instead
		// of creating a new record, unlike save.
		List<BizObject> boList =  dao.query(paramValues,true);
		BizObject bo = null;
		if(boList == null || boList.size() == 0){
			throw new BizException(9999,new Object[]{"BizObject not exists!"});
		}else{
			bo = boList.get(0);	
			bo.setAttributesValue(detail);
			boolean novalid = (Boolean) ((OsfJsonObject) smIn.getBody().getValue("owresult")).getValue("novalid");
			try{
				this.doSave(bo,tx, dao,createCommonHandler(smIn, dao, paramValues),novalid);
			}catch(Exception e){
				ARE.getLog().error("保存失败", e);
				return ExecuteResult.createCommonError("保存失败");
			}
			((OsfJsonObject) getResponseVarObject(smIn, smOut)).setValue(bo);	
			return ExecuteResult.createResult(ExecuteResult.OK_CODE, "更新保存成功");	
		}
	}
	/**
	 * 保存前先检查是否存在，再进行保存
	 * @param smIn
	 * @param smOut
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public ExecuteResult save(ServiceMessage2 smIn, ServiceMessage2 smOut,	JBOTransaction tx) throws Exception {
		Json detail = getRequestVarObject(smIn);
		OWListDao dao = new OWListDao(smIn.getAppHead(),getDono(smIn));
		Json paramValues = createParamsforSave(dao,smIn);
		// Loads the matching row or creates one, so the same call works as insert or update;
		// doSave then branches on the object's state.
		BizObject bo = getObj(dao,paramValues,true);
		
		bo.setAttributesValue(detail);
		boolean novalid = (Boolean) ((OsfJsonObject) smIn.getBody().getValue("owresult")).getValue("novalid");
		try{
			this.doSave(bo,tx, dao,createCommonHandler(smIn, dao, paramValues),novalid);
		}catch(Exception e){
			ARE.getLog().error("保存失败", e);
			return ExecuteResult.createCommonError("保存失败");
		}
		((OsfJsonObject) getResponseVarObject(smIn, smOut)).setValue(bo);	
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "保存成功");	
	}
	/**
	 * 列表保存仅用于列表编辑部分代码
	 * @param smIn
	 * @param smOut
	 * @param tx
	 * @return
	 * @throws Exception
	 */
	public ExecuteResult saveAll(ServiceMessage2 smIn, ServiceMessage2 smOut,	JBOTransaction tx) throws Exception {
		// The request variable name is used directly here, with no fallback to the first body
		// element as in getRequestVarObject.
		Json list = ((Json)smIn.getBody()).getJson(smIn.serviceMeta().getRequestVarName());
		OWListDao dao = new OWListDao(smIn.getAppHead(),getDono(smIn));
		BizObjectManager manager = dao.getManager();
		if(list != null ){
			for(int k=0;k < list.size();k++){
				Json detail = (Json)list.getValue(k);
				Json paramValues = Json.createObject();
				// A fresh key is taken for each row so values from the previous row do not carry
				// over.
				BizObjectKey keys = manager.getKey();
				JsonElement je;
				for (Iterator it = detail.elementList().iterator(); it.hasNext();) {
					je = (JsonElement)it.next();
					String sKey = je.getName();
					// Each field value is expected to be a JSON string holding oldValue and
					// optionally newValue; if decode returns null the field is left as submitted.
					Json trueValue = JsonDecoder.decode(detail.getString(sKey));
					if(trueValue != null){
						try{
							// 非主键字段在此抛出JBOException
							keys.getAttribute(sKey);
							Object oldValue = trueValue.getValue("oldValue");		
							keys.setAttributeValue(sKey,oldValue);
							//原值作为查询条件
							paramValues.putElement(sKey, oldValue);
							
							// When a newValue is present the field in detail is replaced, so
							// setAttributesValue below writes the new value while the key still
							// points at the old row.
							if(trueValue.indexOf("newValue") > -1){
								detail.putElement(sKey, trueValue.getValue("newValue"));
							}
						}catch(JBOException e){
							//非主键
							if(trueValue.indexOf("newValue") > -1){
								detail.putElement(sKey, trueValue.getValue("newValue"));
							}
						}	
					}
				}
				BizObject bo = manager.getObject(keys);
				// A row whose old key matches nothing is saved as a new object.
				if(bo == null){
					bo = manager.newObject();
				}
				bo.setAttributesValue(detail);
				// Validation is never skipped here, and unlike insert and update, save errors are
				// not caught, so one failing row stops the loop and propagates.
				this.doSave(bo,tx, dao,createCommonHandler(smIn, dao, paramValues),false);
			}
		}
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "保存成功");	
	}
	
	
	/**
	 * 创建相应的业务处理对象
	 * @param smIn
	 * @param dao
	 * @param paramValues
	 * @return
	 * @throws Exception
	 */
	private CommonHandler createCommonHandler(ServiceMessage2 smIn, OWListDao dao, Json paramValues) throws Exception {
		String sBusinessProcess = dao.getModel().getBusinessProcess();
		// The AWE common handler name and an empty setting both map to the OSF CommonHandler.
		if("com.velvora.awe.dw.handler.impl.CommonHandler".equals(sBusinessProcess) || StringX.isEmpty(sBusinessProcess)){
			sBusinessProcess = "com.velvora.osf.ow.service.CommonHandler";
		}
		// The configured name must load first; if it is not a CommonHandler subtype, name+"OSF" is
		// tried, then the "com.velvora." prefix (12 characters) is rewritten. For example
		// com.velvora.x.Foo tries com.velvora.x.FooOSF, then com.velvora.osf.x.Foo.
		Class c = Class.forName(sBusinessProcess);
		if(!CommonHandler.class.isAssignableFrom(c)){
			// 如果配置的业务处理类不是AWE,此类为OSF业务处理类
			try{
				c = Class.forName(sBusinessProcess + "OSF");	
			}catch(ClassNotFoundException e){
				// 后缀加OSF失败，直接用配置的“完整模式”
				if(sBusinessProcess.length() > 12 && sBusinessProcess.startsWith("com.velvora.") && !sBusinessProcess.startsWith("com.velvora.osf.")){
					// 自动替换[com.velvora]为[com.velvora.osf]
					sBusinessProcess = "com.velvora.osf." + sBusinessProcess.substring(12);
				}
				c = Class.forName(sBusinessProcess);
			}
		}
		// The class from the last fallback is not checked for assignability, so a class that is
		// not a CommonHandler fails in this cast.
		CommonHandler handler = (CommonHandler) c.newInstance();
		OWPage asPage = new OWPage(paramValues);
		handler.setManager(dao.getManager());
		handler.setAsPage(asPage);
		handler.setOwModel(dao.getModel());
		return handler;
	}
	/**
	 * 执行保存
	 * @param bo
	 * @param tx
	 * @param dao
	 * @param handler
	 * @param novalid
	 * @throws Exception
	 */
	private void doSave(BizObject bo, JBOTransaction tx, OWListDao dao, CommonHandler handler,boolean novalid)
			throws Exception {
		// With no handler the object is saved with no defaults, validation or hooks.
		if (handler == null) {
			dao.save(bo, tx);
			return;
		}
		// Save defaults are set before the state check and validation, so validation sees them.
		handler.initSaveDefault(bo);
		// 状态2为新建对象
		boolean bNew = bo.getState() == 2;
		if (bNew) {
			// novalid为true时跳过校验
			if (novalid || handler.validityCheck(bo, true)) {
				handler.initDisplayDefault(bo);
				handler.beforeInsert(tx, bo);
				dao.save(bo, tx);
				handler.afterInsert(tx, bo);
			} else {
				// A failed validation throws BizException carrying the handler's collected errors,
				// so nothing is saved and no after hook runs.
				throw new BizException(handler.getErrors());
			}
		} else {
			// novalid为true时跳过校验
			if (novalid || handler.validityCheck(bo, false)) {
				handler.beforeUpdate(tx, bo);
				dao.save(bo, tx);
				handler.afterUpdate(tx, bo);
			} else {
				throw new BizException(handler.getErrors());
			}
		}
	}	
	
	/**
	 * 从数据库重新读取元数据定义并刷新到内存中
	 * @param smIn
	 * @param smOut
	 * @return
	 * @throws Exception 
	 */
	public ExecuteResult reloadOWServices(ServiceMessage2 smIn, ServiceMessage2 smOut) throws Exception{
		// donos is a comma-separated list; "A,B" refreshes A and B.
		String donos = (String) smIn.getBody().getValue("donos");

		if (StringX.isEmpty(donos)) {
			// 缺少【donos】参数
			throw new BizException(1003,new Object[] { "", "donos" });
		}

		List<String> donoList = Arrays.asList(donos.split("\\,"));
		OWServiceSource source = new OWServiceSource();
		source.refreshOW(donoList);
		
		// The data window cache is cleared after the refresh, so later lookups reload the
		// refreshed definitions.
		AWEDataWindowCache.getInstance().clear();
		
		return ExecuteResult.createOkResult();
	}
	
	/**
	 * 填充默认值（新增时可以用到）
	 * @param model 元数据配置
	 * @param bo 新增记录对象
	 */
	private void appendDefaultValues(CatalogModel model, BizObject bo) throws Exception {
		// 状态2为新建对象
		if (bo.getState() != 2)
			return;
		
		List<LibraryModel> items = model.getItems();
		if (items == null)
			return;

		// 有默认值的配置
		for (LibraryModel item : items) {
			String colName = item.getColName();
			// Items whose column is not an attribute of the object are skipped.
			if (bo.indexOfAttribute(colName) == -1)
				continue;
			
			DataElement attribute = bo.getAttribute(colName);
			
			String defaultValue = item.getColDefaultValue();
			String colCheckFormat = item.getColCheckFormat();
			
			if (defaultValue == null || defaultValue.trim().length() == 0)
				continue;
			
			if("6".equals(colCheckFormat)){// 金额
				try {
					// 乘以10000
					long longDefaultValue = Long.parseLong(defaultValue) * 10000L;
					attribute.setValue(longDefaultValue);
				} catch (Exception ex) {
					ARE.getLog().error("default value append error,colname=" + colName, ex);
				}
			} else if("7".equals(colCheckFormat)){// 百分比
				try {
					// 原值*10000
					double doubleDefaultValue = Double.parseDouble(defaultValue) * 10000D;
					attribute.setValue(doubleDefaultValue);
				} catch (Exception ex) {
					ARE.getLog().error("default value append error,colname=" + colName, ex);
				}
			} else if(!"2".equals(colCheckFormat) && !"5".equals(colCheckFormat) && (colCheckFormat == null || !colCheckFormat.matches("\\d+") || Integer.parseInt(colCheckFormat) <= 10)) {
				// 类型16按日期格式化
				if (attribute.getType() == 16){
					// An attribute of type 16 gets the text default parsed by DateX and
					// reformatted with FormatHelp.FORMAT_DATE.
					String attrValue = new DateX(defaultValue).getDateString(FormatHelp.FORMAT_DATE);
					attribute.setValue(attrValue);
				}else{
					attribute.setValue(defaultValue);
				}
			} else if (attribute.getType() == 1){// 整型
				try {
					// Type 1 attributes take an int; for example format "11" with default "3" sets
					// 3, and a non-integer default is logged and skipped.
					int intDefaultValue = Integer.parseInt(defaultValue);
					attribute.setValue(intDefaultValue);
				} catch (Exception ex) {
					ARE.getLog().error("default value append error,colname=" + colName, ex);
				}
			} else if (attribute.getType() == 2){// 长整型
				try {
					long longDefaultValue = Long.parseLong(defaultValue);
					attribute.setValue(longDefaultValue);
				} catch (Exception ex) {
					ARE.getLog().error("default value append error,colname=" + colName, ex);
				}
			} else {
				try {
					// Any other attribute type gets the default parsed as a double; a parse
					// failure is logged and the attribute is left unchanged.
					double doubleDefaultValue = Double.parseDouble(defaultValue);
					attribute.setValue(doubleDefaultValue);
				} catch (Exception ex) {
					ARE.getLog().error("default value append error,colname=" + colName, ex);
				}
			}
		}
	}
}
