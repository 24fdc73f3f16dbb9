/*
 * A callback for one field and its parsed element, with one overload for each JSON element type.
 * Both defaults return false, so an implementor overrides the overloads it needs.
 */
package com.velvora.osf.message;

import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.util.json.JSONElement;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.ServiceMeta;

public interface FieldVisitor {
	default public boolean visit(ServiceMeta serviceMeta, FieldMeta fieldMeta, JSONElement jsonEle) {
		return false;
	}
	default public boolean visit(ServiceMeta serviceMeta, FieldMeta fieldMeta, JsonElement jsonEle) {
		return false;
	}
}
