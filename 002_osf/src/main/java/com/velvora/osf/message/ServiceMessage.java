/*
 * Service message whose body is a StrictJSONObject; both constructors pass false to
 * BaseServiceMessage, and getBody returns that body type.
 */
package com.velvora.osf.message;

import com.velvora.osf.FieldMeta;
import com.velvora.osf.ServiceMeta;

public class ServiceMessage extends BaseServiceMessage<StrictJSONObject> {

	public ServiceMessage() {
		super(false);
	}
	protected ServiceMessage(ServiceMeta serviceMeta, FieldMeta bodyMeta) {
		super(serviceMeta, bodyMeta, false);
	}
	public StrictJSONObject getBody(){
		return super.getBody();
	}

}
