package com.velvora.osf.client;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * 
 * OSFClient配置注解。
 * <p>
 * 用于声明需要使用的OSFClient客户端。
 *
 */
@Documented
@Inherited
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface OSFClientConfig {
    /**
     * 关联的OSFClient名称
     */
    public String[] value();
    
    /**
     * 默认的OSFClient名称
     */
    public String defaultClientName() default "";
}
