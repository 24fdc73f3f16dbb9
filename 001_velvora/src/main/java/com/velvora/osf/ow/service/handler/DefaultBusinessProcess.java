/*
 * Default handler: save and delete write every object held in jbos through the manager inside a
 * transaction. The add and edit hooks succeed without doing anything, while query and
 * defaultAction report false. It also keeps per-object original values and builds a
 * BusinessProcessContext from its transaction, manager, current user and org.
 */
package com.velvora.osf.ow.service.handler;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.awe.dw.handler.BusinessProcessData;
import com.velvora.awe.ow.BusinessProcessContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 对几大通用动作，执行具体业务逻辑
 */

public class DefaultBusinessProcess extends AbBusinessProcess {

	protected BizObjectManager manager;
	private Map<BizObject, Map<String, Object>> originalValues;
	protected JBOTransaction transaction;

	public void setManager(BizObjectManager manager) {
		this.manager = manager;
	}

	public DefaultBusinessProcess() {
	}

	public DefaultBusinessProcess(BizObjectManager manager) {
		this.manager = manager;
	}

	/**
	 * 注册业务逻辑（系统定义的动作）
	 */
	public final boolean add(BusinessProcessData bpData) {
		return true;
	}

	/**
	 * 插入个性化业务逻辑（个性化定义的动作）
	 */
	public boolean addCustomize(BusinessProcessData bpData) {
		return true;
	}

	/**
	 * 修改业务逻辑（系统定义的动作）
	 */
	public final boolean edit(BusinessProcessData bpData) {
		return true;
	}

	/**
	 * 修改个性化业务逻辑（个性化定义的动作）
	 */
	public boolean editCustomize(BusinessProcessData bpData) {
		return true;
	}

	/**
	 * 删除业务逻辑（系统定义的动作）
	 */
	public boolean delete(BusinessProcessData bpData) throws JBOException {
		// Uses a fresh transaction instead of the one given to setTransaction, which only reaches
		// createContext. A null jbos still commits and returns true.
		JBOTransaction tx = JBOFactory.createJBOTransaction();
		try {
			//操作开始前将对象的管理器加入事务
			tx.join(this.manager);
			if (jbos != null) {
				for (int i = 0; i < jbos.length; i++) {
					//从数据库中删除对象
					manager.deleteObject(jbos[i]);
				}
			}
			//操作结束将事务提交
			tx.commit();
			return true;
		} catch (Exception e) {
			//任何节点报错以后，回滚事务，所有对数据库的操作全部取消，返回false
			tx.rollback();
			ARE.getLog(this.getClass()).error(e.toString());
			// On failure the method returns false and leaves the exception text in errors for
			// getErrors.
			errors = e.toString();
			return false;
		}
	}

	/**
	 * 查看业务逻辑（系统定义的动作）
	 */
	public boolean query(BusinessProcessData bpData) {
		return false;
	}

	/**
	 * 保存业务逻辑（系统定义的动作）
	 */
	public boolean save(BusinessProcessData bpData) throws JBOException {
		JBOTransaction tx = JBOFactory.createJBOTransaction();
		try {
			// Follows the same pattern as delete: join, save each object, commit, or roll back
			// every save on the first failure.
			tx.join(manager);
			if (jbos != null) {
				for (int i = 0; i < jbos.length; i++) {
					manager.saveObject(jbos[i]);
				}
			}
			
			tx.commit();
			return true;
		} catch (Exception e) {
			tx.rollback();
			ARE.getLog(this.getClass()).error(e.toString());
			errors = e.toString();
			return false;
		}
	}

	/**
	 * 自定义默认处理业务逻辑（系统定义的动作）
	 */

	public boolean defaultAction(BusinessProcessData bpData) throws Exception {
		return false;
	}

	@Override
	public Map<BizObject, Map<String, Object>> getOriginalValues() {
		// Created on first use, so callers never receive a null map.
		if(originalValues==null) originalValues = new HashMap<BizObject, Map<String,Object>>();
		return originalValues;
	}
	
	protected Map<String, Object> getOriginalValue(BizObject bizObject) {
		return getOriginalValues().get(bizObject);
	}
	
	protected Object getOriginalValue(BizObject bizObject,String colname) {
		// Looks up by the upper-cased column name, so entries must be keyed in upper case to
		// match.
		return getOriginalValues().get(bizObject).get(colname.toUpperCase());
	}

	public void setTransaction(JBOTransaction transaction) {
		this.transaction = transaction;
	}
	
	public BusinessProcessContext createContext() {
		BusinessProcessContext bpc = new BusinessProcessContext();
		bpc.setTransaction(transaction);
		bpc.setOrgId(getCurOrgID());
		bpc.setUserId(getCurUserID());
		// getCurOrgID and getCurUserID have loaded appContext by now.
		bpc.setAppContext(appContext);
		bpc.setManager(manager);
		bpc.errors = errors;
		return bpc;
	}
		
	protected String getCurUserID() {
		try {
			// Falls back to an empty string when the context cannot be obtained; getCurOrgID does
			// the same.
			return getAppContext().getUserId();
		} catch (AREException e) {
			return "";
		}
	}

	protected String getCurOrgID() {
		try {
			return getAppContext().getOrgId();
		} catch (AREException e) {
			return "";
		}
	}

}
