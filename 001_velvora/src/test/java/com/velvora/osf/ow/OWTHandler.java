package com.velvora.osf.ow;

import com.velvora.are.jbo.BizObject;
import com.velvora.osf.ow.service.CommonHandler;

/** The OSF handler of the business process com.velvora.ow.OWTHandler: marks new rows. */
public class OWTHandler extends CommonHandler {

	@Override
	protected void initDisplayForAdd(BizObject bo) throws Exception {
		bo.setAttributeValue("Status", "H");
	}
}
