/*
 * Binds a service to the jbo.app.BUSINESS_CONTRACT business object class and loads one contract by
 * its serial number through the inherited single-object lookup.
 */
package com.velvora.app.als.bos;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectService;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.DataElement;

/**
 * 合同业务处理类BOS
 *
 */
public class BusinessContractBos extends BizObjectService {

	@Override
	public String getBizObjectClass() {
		return("jbo.app.BUSINESS_CONTRACT");
	}
    
	@SuppressWarnings("unchecked")
	public BizObject getObjectById(JBOTransaction tx,String serialNo) throws JBOException {
		// The serial number becomes a single SerialNo key element for getObject.
		return getObject(tx,DataElement.valueOf("SerialNo", serialNo));
	}
}
