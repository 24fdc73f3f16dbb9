/*
 * Drives the page actions add, edit, temporary save, save and delete over the inherited jbos
 * array, manager, transaction and errors fields. Every public entry point is final and returns
 * false when jbos is null or empty or when a step fails; failures are logged and their message is
 * stored in errors. Write actions use the caller's transaction when the transaction field is set,
 * otherwise they create their own, join the manager to it, and commit or roll back only a
 * transaction they created. save stamps update fields, checks key uniqueness and calls
 * before/after hooks around each saveObject. Subclasses customize only through the protected init
 * and hook methods.
 */
package com.velvora.osf.ow.service;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectKey;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.impl.StateBizObject;
import com.velvora.are.lang.DateX;
import com.velvora.awe.dw.handler.BusinessProcessData;
import com.velvora.osf.ow.service.handler.DefaultBusinessProcess;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用处理类
 * 该类统一处理JBO对象相关的异常；
 * 实现通用的保存规则，例如处理必要的共同字段、校验主键属性；
 * 对事务进行统一处理，统一回滚；
 * 空白框、修改页面的init过程（保留接口，子类自行增加处理逻辑）；
 * 新增、更新、删除前后的扩展方法（保留接口，子类自行实现）；
 * 
 * 如果外部传入了transaction，则由外部负责提交或回滚，否则自行提交或回滚。
 */
public class CommonHandler extends DefaultBusinessProcess{
	public static final String JBO_EXCEPTION_MSG="获取字段值出现异常!";
	public static final String ASPAGE_EXCEPTION_MSG="获取页面参数值出现异常!";
	
	/**
	 * Logs at warn level with the exception and overwrites errors, so only the latest message
	 * survives for the caller.
	 */
	private void setErrorMessage(String err,Exception e){
    	ARE.getLog(this.getClass()).warn(err,e);
    	this.errors=err;
	}
	
	/**
	 * 空白框
	 * 通用初始化
	 */
	@Override
	public final boolean addCustomize(BusinessProcessData bpData){
        // Returns false with no message set in errors when there is nothing to initialize.
        if(jbos == null || jbos.length == 0) return false;
		try{
        	for(int i = 0; i < jbos.length; i ++){
	        	// Common defaults are applied before the subclass hook, so initDisplayForAdd can
	        	// override them; an exception from any object stops the loop for the objects after
	        	// it.
	        	initDisplayDefault(this.jbos[i]); //通用默认信息
	        	initDisplayForAdd(this.jbos[i]);
        	}
        	return true;
        }catch(Exception e){
        	setErrorMessage("addCustomize异常",e);
        	return false;
        }
	}

	/**
	 * 修改页面
	 * 通用初始化
	 */
	@Override
	public final boolean editCustomize(BusinessProcessData bpData) {
        if (jbos == null || jbos.length == 0) return false;
        try {
        	for(int i = 0; i < jbos.length; i ++){
        		// Unlike add, edit applies no common defaults and only runs the subclass hook.
        		initDisplayForEdit(this.jbos[i]);
        	}
        } catch (Exception e) {
        	setErrorMessage("editCustomize异常",e);
        	return false;
        }
        return true;
	}
	
	/**
	 * 通用暂存
	 */
	@Override
	public final boolean saveTmp(BusinessProcessData bpData) throws Exception{
		if (jbos == null || jbos.length == 0) return false;
		JBOTransaction tx = null;
		try{
			// A non-null transaction field means the caller owns commit and rollback.
			if(transaction == null) tx = JBOFactory.getFactory().createTransaction();
        	else tx = transaction;
			// Joining lets manager.saveObject run inside tx.
			tx.join(manager); //关联管理器；
        	// A temporary save writes the objects as they are, with no update stamps, key check or
        	// hooks.
        	for(int i = 0; i < jbos.length; i ++) manager.saveObject(jbos[i]);
        	if(transaction == null) tx.commit(); //自动提交
		}catch(Exception e){
			//只有自提事务才回滚
			if(tx != null && transaction == null) tx.rollback();
        	// A caller-supplied transaction is left untouched here, and the failure is reported as
        	// false rather than thrown.
        	setErrorMessage("暂存异常",e);
        	return false;
		}
		return true;
	}

	/**
	 * 通用保存
	 */
	@Override
	public final boolean save(BusinessProcessData bpData) throws JBOException{
		if (jbos == null || jbos.length == 0) return false;

		JBOTransaction tx = null;
		boolean isNew;
		try{
			if(transaction == null) tx = JBOFactory.getFactory().createTransaction();
        	else tx = transaction;
			tx.join(manager); //关联管理器；
        	for(int i = 0; i < jbos.length; i ++){
        		initSaveDefault(this.jbos[i]); //通用默认保存信息
        		// The object's state value 2 selects the insert path; every other state goes
        		// through the update path.
        		isNew = jbos[i].getState() == 2; //当前为新记录；
        		if(isNew){
        			//验证主键合法性
	        		if(!validityCheck(jbos[i],true)){
	        			// validityCheck has already set errors. Rolling back a transaction this
	        			// method created also discards objects saved earlier in the loop; a
	        			// caller-supplied transaction is left for the caller to decide.
	        			if(transaction == null) tx.rollback();
	                	return false;
	        		}
	        		//执行在主表新增前的处理
	        		beforeInsert(tx,jbos[i]);
	        		//保存信息
	        		manager.saveObject(jbos[i]);
        			//执行在主表插入后的处理；
	        		afterInsert(tx,jbos[i]);
        		}else{
	        		//验证主键合法性
	        		if(!validityCheck(jbos[i],false)){
	        			if(transaction == null) tx.rollback();
	                	return false;
	        		}
	        		//执行在主表更新前的处理
	        		beforeUpdate(tx,jbos[i]);
	        		//保存信息
	        		manager.saveObject(jbos[i]);
	        		//执行在主表更新后的处理；
	        		afterUpdate(tx,jbos[i]);
        		}
        	}
        	// A single commit after the loop makes all objects succeed or fail together when this
        	// method owns the transaction.
        	if(transaction == null) tx.commit(); //自动提交
		}catch(Exception e){
			// Any exception, including one from a hook, lands here, and only a transaction created
			// by this method is rolled back.
			if(tx != null && transaction == null) tx.rollback();
        	setErrorMessage("保存异常",e);
        	return false;
		}
        return true;
	}

	/**
	 * 通用删除
	 */
	@Override
	public final boolean delete(BusinessProcessData bpData) throws JBOException{
		if (jbos == null || jbos.length == 0)   return false;

		JBOTransaction tx = null;
		try{
			if(transaction == null) tx = JBOFactory.getFactory().createTransaction();
        	else tx = transaction;
			tx.join(manager); //关联管理器；
        	for(int i = 0; i < jbos.length; i ++){
        		//执行在主表删除前的处理
        		beforeDelete(tx,jbos[i]);
        		// Delete stamps no fields and checks no keys; only the hooks surround the delete.
        		manager.deleteObject(jbos[i]);
        		//执行在主表删除后的处理；
        		afterDelete(tx,jbos[i]);
        	}
        	if(transaction == null) tx.commit(); //自动提交
		}catch(Exception e){
			if(tx != null && transaction == null) tx.rollback();
			setErrorMessage("delete异常",e);
        	return false;
		}
        return true;
	}
	
	/**
	 * 新增页面初始化，子类可复写
	 * @param bo 新增的业务对象
	 */
	protected void initDisplayForAdd(BizObject bo) throws Exception{}
	
	/**
	 * 修改页面初始化，子类可复写
	 * @param bo 修改的业务对象
	 */
	protected void initDisplayForEdit(BizObject bo) throws Exception{}

	//默认当前日期
	protected String getCurrentDate(){
		return DateX.format(new Date());
	}
	
	//默认当前时间
	protected String getCurrentDateTime(){
		// Date and time as text in the pattern yyyy/MM/dd HH:mm:ss.
		return DateX.format(new Date(),"yyyy/MM/dd HH:mm:ss");
	}

	/**初始化显示默认信息，可初始化的常用字段：
	 * UpdateUserID：最近更新人
	 * UpdateUser：最近更新人
	 * UpdateOrgID：最近更新人所属机构
	 * UpdateOrg：最近更新人所属机构
	 * UpdateDate：最近更新日期
	 * UpdateTime：最近更新时间
	 * InputUserID：录入人
	 * InputUser：录入人
	 * OrgID：录入机构
	 * InputOrgID：录入机构
	 * InputOrg：录入机构
	 * InputDate：录入日期
	 * InputTime：录入时间
	 * UserID：用户ID
	 * @param bo 业务对象
	 */
	protected void initDisplayDefault(BizObject bo){
		// Each row pairs an attribute name with its value; all values are computed up front even
		// for attributes the object lacks.
		String[][] defaultFields={
				{"UserID",getCurUserID()},{"InputUserID",getCurUserID()},{"InputUser",getCurUserID()},{"OrgID",getCurOrgID()},{"InputOrgID",getCurOrgID()},{"InputOrg",getCurOrgID()},{"InputDate",getCurrentDate()},{"InputTime",getCurrentDateTime()},
				{"UpdateUserID",getCurUserID()},{"UpdateUser",getCurUserID()},{"UpdateOrgID",getCurOrgID()},{"UpdateOrg",getCurOrgID()},{"UpdateDate",getCurrentDate()},{"UpdateTime",getCurrentDateTime()}
		};
    	for(int i=0;i<defaultFields.length;i++){
    		try{
	    		// Only attributes the object defines are set. A failure on one field is logged at
	    		// debug level and the loop moves on, so the other defaults are still applied.
	    		if(bo.indexOfAttribute(defaultFields[i][0])>=0)
	    			bo.setAttributeValue(defaultFields[i][0],defaultFields[i][1]);
    		}catch(Exception e){
    			ARE.getLog(getClass()).debug("initDisplayDefault :"+e.toString());
    		}
    	}
	}

	/**前台保存并修改的几个默认信息字段，可修改的常用字段：
	 * UpdateUserID：最近更新人
	 * UpdateUser：最近更新人
	 * UpdateOrgID：最近更新人所属机构
	 * UpdateOrg：最近更新人所属机构
	 * UpdateDate：最近更新日期
	 * UpdateTime：最近更新时间
	 * @param bo 业务对象
	 */
	protected void initSaveDefault(BizObject bo){
		// Holds only the update fields, so input user, organization and date keep their stored
		// values on every save.
		String[][] defaultFields={
				{"UpdateUserID",getCurUserID()},{"UpdateUser",getCurUserID()},{"UpdateOrgID",getCurOrgID()},{"UpdateOrg",getCurOrgID()},{"UpdateDate",getCurrentDate()},{"UpdateTime",getCurrentDateTime()}
		};
    	for(int i=0;i<defaultFields.length;i++){
    		try{
	    		if(bo.indexOfAttribute(defaultFields[i][0])>=0)
	    			bo.setAttributeValue(defaultFields[i][0],defaultFields[i][1]);
    		}catch(Exception e){
    			ARE.getLog(getClass()).debug("initSaveDefault :"+e.toString());
    		}
    	}
	}
	
	/**
	 * 校验主键唯一性：新增或主键被修改时，检查库中是否已有相同主键的记录
	 */
	protected boolean validityCheck(BizObject bo,boolean isInsert){
		// Builds a where clause from the manager's key attributes; for keys A and B it becomes
		// "1=1 and A=:A and B=:B", with each parameter bound to the object's current value.
		try{
			String whereClause = "1=1";
			String keyStr = "";
			boolean isKeyChanged = false;
			Map<String, String> keyMap = new HashMap<String, String>();//主键map
			BizObjectQuery query = null;
			BizObjectKey key = manager.getKey();
			for(int i=0; i < key.getAttributeNumber(); i++){
				String keyCol = key.getAttribute(i).getName();//获得key的attrid

				String sValue = bo.getAttribute(keyCol).getString();
				// Assumes the object is a StateBizObject; a null original value becomes the text
				// "null" and counts as changed against any non-null current value.
				String sOriginalValue = String.valueOf(((StateBizObject)bo).getOriginalValue(keyCol));

				// The key change is tracked only for state value 3; inserts are checked anyway
				// through isInsert.
				if(bo.getState() == 3){//修改状态
					//主键被修改时，需要审查当前主键属性值的唯一性
					if(!sValue.equals(sOriginalValue)) isKeyChanged = true;
				}
				
				//拼装验证语句；
				whereClause += " and " + keyCol + "=:" + keyCol;
				keyMap.put(keyCol, sValue);
				// Each label gets a leading separator that substring(1) strips later, so two keys
				// give "LabelA(1)、LabelB(2)".
				keyStr += "、" + bo.getAttribute(keyCol).getLabel() + "(" + bo.getString(keyCol) + ")";
			}
			// An update whose key values are unchanged skips the query, and so does an object
			// whose manager key has no attributes.
			if(keyMap.size() > 0 && (isInsert || isKeyChanged)){
				query = manager.createQuery(whereClause);//创建一个查询
				for(Map.Entry<String, String> entry : keyMap.entrySet()){
					query.setParameter(entry.getKey(), entry.getValue());
				}		
				if(query.getTotalCount() > 0){
					// Sets errors directly without logging, since a duplicate key is a validation
					// result rather than a failure.
					this.errors = "主键【"+keyStr.substring(1)+"】不能重复！";
					return false;
				}
			}
		}catch (JBOException e) {
			// Only JBOException is caught here; other exceptions propagate to the caller, which in
			// save is handled by its catch block.
			this.setErrorMessage("validityCheck异常",e);
			return false;
		}
		return true;
	}

	/**
	 * 扩展方法：新增前逻辑方法
	 * @param tx 事务
	 * @param bo 当前操作的业务对象
	 */
	protected void beforeInsert(JBOTransaction tx,BizObject bo) throws Exception{}
	
	/**
	 * 扩展方法：新增后逻辑方法
	 * @param tx 事务
	 * @param bo 当前操作的业务对象
	 */
	protected void afterInsert(JBOTransaction tx,BizObject bo) throws Exception{}
	
	/**
	 * 扩展方法：更新前逻辑方法
	 * @param tx 事务
	 * @param bo 当前操作的业务对象
	 */
	protected void beforeUpdate(JBOTransaction tx,BizObject bo) throws Exception{}

	/**
	 * 扩展方法：更新后逻辑方法
	 * @param tx 事务
	 * @param bo 当前操作的业务对象
	 */
	protected void afterUpdate(JBOTransaction tx,BizObject bo) throws Exception{}
	
	/**
	 * 扩展方法：删除前逻辑方法
	 * @param tx 事务
	 * @param bo 当前操作的业务对象
	 */
	protected void beforeDelete(JBOTransaction tx,BizObject bo) throws Exception{}
	
	/**
	 * 扩展方法：删除后逻辑方法
	 * @param tx 事务
	 * @param bo 当前操作的业务对象
	 */
	protected void afterDelete(JBOTransaction tx,BizObject bo) throws Exception{}
}
