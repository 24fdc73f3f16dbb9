/*
 * Runs OW services that carry a dono. executeService builds a response from the request, creates a
 * JBO transaction, and hands the request to a new OWService method chosen by the end of the
 * service name. An ok result commits the transaction and any other result rolls it back; an
 * exception is logged, rolls back and is thrown again. On normal return the result's code and
 * message are written into the response's sys head.
 */
package com.velvora.osf.ow.controller;

import com.velvora.are.ARE;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.osf.ExecuteResult;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.ServiceController;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.message.BaseServiceMessage;
import com.velvora.osf.message.ServiceMessage2;
import com.velvora.osf.ow.service.OWService;

public class OWServiceController implements ServiceController {
	@Override
	public boolean canExecute(ServiceMeta service){
		//本服务控制器仅执行配置了dono的服务
		return !StringX.isEmpty(service.getDono());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public OsfServiceMessage<?> executeService(OsfServiceMessage<?> req)
			throws Exception {
		ServiceMessage2 request = (ServiceMessage2)req;
		ServiceMessage2 response = (ServiceMessage2)BaseServiceMessage.createResponseMessage(request);
		ServiceMeta meta = request.serviceMeta();
		
		JBOTransaction tx = null;
		ExecuteResult result = null;
		try {
			// Created on every call; find, export and get never receive it but still reach the
			// commit or rollback below.
			tx=JBOFactory.createJBOTransaction();

			OWService ow = new OWService();
			// Suffixes are compared exactly, so a name ending in ".export_large" or ".saveall"
			// does not match ".export" or ".save", and the order of the branches does not matter.
			if(meta.getName().endsWith(".find")) {
				result=ow.find(request,response);
			}
			else if(meta.getName().endsWith(".export")) {
				result=ow.export(request,response);
			}
			else if(meta.getName().endsWith(".export_large")) {
				result=ow.exportLarge(request,response);
			}
			else if(meta.getName().endsWith(".get")) {
				result=ow.get(request,response);
			}
			else if(meta.getName().endsWith(".insert")) {
				result=ow.insert(request,response,tx);
			}
			else if(meta.getName().endsWith(".update")) {
				result=ow.update(request,response,tx);
			}else if(meta.getName().endsWith(".save")) {
				result=ow.save(request,response,tx);
			}else if(meta.getName().endsWith(".saveall")) {
				result=ow.saveAll(request,response,tx);
			}else {
				// Thrown inside the try, so the catch below logs it, rolls back and throws it
				// again.
				throw new OSFException(70, new Object[] { "not supported:" + meta.getName() });			
			}
			
			//如果成功，则提交。否则回滚
			if(result.isOk()) {
				tx.commit();
			}else {
				tx.rollback();
			}
		}catch(Exception ex) {
		ARE.getLog(getClass()).error("executeService error",ex);
			if (tx != null) {
				try{
					tx.rollback();
				}catch(JBOException e){
					e.printStackTrace();
				}
			}
			throw ex;
		}
		if(result!=null) {
			response.getSysHead().setResponseCode(result.getCode());
			response.getSysHead().setResponseMessage(result.getMessage());
			
		}
		
		return response;
	}
}
