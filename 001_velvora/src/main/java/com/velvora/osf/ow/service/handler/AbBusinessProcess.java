/*
 * Base for business-process handlers. It holds the objects being processed, the page, the model,
 * the error text and the result text, which subclasses fill and callers read through the
 * BusinessProcess accessors. Action methods such as save and delete are left to subclasses.
 */
package com.velvora.osf.ow.service.handler;

import com.velvora.are.AREException;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.OperationContext;
import com.velvora.awe.dw.handler.BusinessProcessData;
import com.velvora.osf.ow.common.CatalogModel;
import com.velvora.osf.ow.common.OWPage;

public abstract class AbBusinessProcess implements BusinessProcess {
	
	protected BizObject[] jbos;

	protected OperationContext appContext;

	protected OWPage asPage;

	protected String errors;
	protected CatalogModel owModel;
	protected String resultInfo;


	public CatalogModel getOwModel() {
		return owModel;
	}

	public void setOwModel(CatalogModel owModel) {
		this.owModel = owModel;
	}
	
	public String getResultInfo() {
		return resultInfo;
	}

	public OWPage getAsPage() {
		return asPage;
	}

	public void setAsPage(OWPage asPage) {
		this.asPage = asPage;
	}

	public OperationContext getAppContext() throws AREException {

		// Fetches the current operation context again on every call and caches it in appContext,
		// which DefaultBusinessProcess.createContext reads.
		appContext = OperationContext.currentContext();
		return appContext;
	}
	
	public void setResultInfo(String resultInfo) {
		this.resultInfo = resultInfo;
	}

	public String getErrors() {
		return errors;
	}
	
	public BizObject[] getObjects() {
		return jbos;
	}

	public void setObjects(BizObject[] jbos) {
		this.jbos = jbos;
	}

	public boolean saveTmp(BusinessProcessData bpData) throws Exception {
		// A temporary save does exactly what save does unless a subclass overrides saveTmp.
		return save(bpData);
	}
	

}
