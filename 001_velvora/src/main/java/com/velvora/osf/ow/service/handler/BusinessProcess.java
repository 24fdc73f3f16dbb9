/*
 * Contract for a handler that runs add, edit, save, temporary save, delete, query and default
 * actions over a set of business objects. Each action reports success as a boolean, and getErrors
 * and getResultInfo expose the text the actions leave behind.
 */
package com.velvora.osf.ow.service.handler;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.awe.dw.handler.BusinessProcessData;

import java.util.Map;

/**
 * 类描述：对几大通用动作，执行业务逻辑
 */
public interface BusinessProcess {
	public void setObjects(BizObject[] jbo);

	public boolean addCustomize(BusinessProcessData bpData)	throws Exception;

	public boolean editCustomize(BusinessProcessData bpData) throws Exception;

	public boolean save(BusinessProcessData bpData) throws Exception;

	public boolean saveTmp(BusinessProcessData bpData) throws Exception;

	public boolean delete(BusinessProcessData bpData) throws Exception;

	public boolean query(BusinessProcessData bpData) throws Exception;

	public boolean defaultAction(BusinessProcessData bpData) throws Exception;

	public BizObject[] getObjects();

	public String getErrors();
	
	public String getResultInfo();

	/**
	 * setManager and setObjects supply the manager and the objects that DefaultBusinessProcess
	 * uses in save and delete, so both are set before those actions run.
	 */
	public void setManager(BizObjectManager m);

	/**
	 * Get originalValues of all bizobjects.<br>
	 * While insert/update a bizobjects, it's important to figure out which item 
	 * changed via original value.
	 */
	public Map<BizObject, Map<String, Object>> getOriginalValues();

	void setTransaction(JBOTransaction transaction);	
}
