/*
 * Binds a service to the jbo.app.BUSINESS_DUEBILL business object class and loads one due bill by
 * its serial number through the inherited single-object lookup.
 */
package com.velvora.app.als.bos;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectService;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.DataElement;

/**
 * 借据业务处理类BOS
 *
 */
public class BusinessDuebillBos extends BizObjectService {

	@Override
	public String getBizObjectClass() {
		return("jbo.app.BUSINESS_DUEBILL");
	}
    
	@SuppressWarnings("unchecked")
	public BizObject getObjectById(JBOTransaction tx,String serialNo) throws JBOException {
		// The serial number becomes a single SerialNo key element for getObject.
		return getObject(tx,DataElement.valueOf("SerialNo", serialNo));
	}
}
