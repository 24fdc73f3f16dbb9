package com.velvora.osf.client;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注服务方法的注解。配合{@link ServiceInvoker#getServiceInstacne(Class)}使用。
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OSFService {
	/**
	 * 服务所对应的名称
	 * @return 服务所对应的名称
	 */
	String name();

}
