/*
 * A service request or response with a system head, an application head and a typed body T, plus
 * its runtime ServiceMeta and OSFContext. The visitor methods walk extended head and body fields,
 * the fill methods copy BizObjects into the body, and fill and toClientServiceMessage convert from
 * and to the ServiceMessage type.
 */
package com.velvora.osf;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.osf.message.AppHead;
import com.velvora.osf.message.FieldVisitor;
import com.velvora.osf.message.OsfJsonObject;
import com.velvora.osf.message.SysHead;

import java.util.List;

public interface OsfServiceMessage<T extends OsfFieldObject> {
	public SysHead<T> getSysHead();
	
	public AppHead<T> getAppHead();

	public T getBody();
	
	/**
	 * 服务运行时的ServiceMeta信息
	 * @return
	 */
	public ServiceMeta serviceMeta();

	public Object _getExtended();
	public void setExtended(Object ex);
	
	void visitExSysHeadFields(FieldVisitor visitor);
	void visitExAppHeadFields(FieldVisitor visitor);
	void visitBodyFields(FieldVisitor visitor);
	
	void fillBody(String sListName,BizObject bo);
	public void fillBody(String sListName,List<BizObject> bos);
	public void fillBodyAndAppHead(String sListName,List<BizObject> bos);
	
	/**
	 * Both conversion methods may throw any checked Exception, so callers must handle or declare
	 * it.
	 */
	public void fill(ServiceMessage<?> profileMessage) throws Exception;
	ServiceMessage<?> toClientServiceMessage() throws Exception;
	public OSFContext context();
	
	OsfJsonObject setFreeBody(JsonObject body);
	
}
