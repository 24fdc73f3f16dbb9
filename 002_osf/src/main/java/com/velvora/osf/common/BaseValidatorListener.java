/*
 * Rejects a request before its service runs when the BaseValidator finds an error in the handled
 * request. It checks the extended system head fields first, then the extended application head
 * fields, then the body fields. The first section with an error stops the checks and raises
 * S1100_VALIDATE_ERROR naming that section.
 */
package com.velvora.osf.common;

import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.message.BaseValidator;
import com.velvora.osf.server.StringPayloadServerListener;

public class BaseValidatorListener implements StringPayloadServerListener{

	@Override
	public void beforeExecuteService(OsfServiceMessage<?> originalRequest, OsfServiceMessage<?> handledRequest,
			OSFContext context) throws OSFException {
		BaseValidator bv = new BaseValidator();
		handledRequest.visitExSysHeadFields(bv);
		if(bv.getError()!=null){
			throw new OSFException(OSFException.S1100_VALIDATE_ERROR, "ExSyshead validation error："+bv.getError());
		}
		// The visitor is reset before each further visit so that each section is judged on its
		// own.
		bv.reset();
		handledRequest.visitExAppHeadFields(bv);
		if(bv.getError()!=null){
			throw new OSFException(OSFException.S1100_VALIDATE_ERROR, "ExApphead validation error："+bv.getError());
		}
		bv.reset();
		handledRequest.visitBodyFields(bv);
		if(bv.getError()!=null){
			throw new OSFException(OSFException.S1100_VALIDATE_ERROR, "Body validation error："+bv.getError());
		}
	}
}
