/*
 * Service message whose body is an OsfJsonObject; both constructors pass true to
 * BaseServiceMessage, and getBody returns that body type.
 */
package com.velvora.osf.message;

import com.velvora.osf.FieldMeta;
import com.velvora.osf.ServiceMeta;

public class ServiceMessage2 extends BaseServiceMessage<OsfJsonObject> {

	public ServiceMessage2() {
		super(true);
	}
	protected ServiceMessage2(ServiceMeta serviceMeta, FieldMeta bodyMeta) {
		super(serviceMeta, bodyMeta, true);
	}
	public OsfJsonObject getBody(){
		return super.getBody();
	}

}
