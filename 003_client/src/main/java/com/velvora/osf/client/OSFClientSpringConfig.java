/*
 * Wires OSFClientManager into a Spring Boot context from two sources. AnnoProcessor collects
 * OSFClientConfig annotations on beans while the bean factory is post-processed, and PropClients
 * binds osf.client.* properties. After each context refresh, the listener from initClients merges
 * both into one URL list and default name and passes them to OSFClientManager.initManager.
 */
package com.velvora.osf.client;

import com.velvora.are.ARE;
import com.velvora.are.lang.StringX;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * spring配置初始化辅助类
 *
 */
@Configuration
public class OSFClientSpringConfig {
	
	/**
	 * Holds the property key that names the default client instead of a client URL.
	 */
	static class PropsKey {
		public static final String DEFAULT_CLIENT_NAME = "defaultClientName";
	}
	
	/**
	 * 容器刷新后，根据注解和property配置初始化OSFClientManager
	 * <br/>
	 * spring.properties配置文件例子：
	 * osf.client.defaultClientName=test
	 * osf.client.test=http://localhost:9080/homepage/service;osfserverid=999999999
	 * osf.client.te=http://203.0.113.11:9080/homepage/service;osfserverid=999999999
	 *  
	 */
	@Bean
	public ApplicationListener<ContextRefreshedEvent> initClients(
			final AnnoProcessor annoProcessor,
			final PropClients props) {

		return new ApplicationListener<ContextRefreshedEvent>() {
			@Override
			public void onApplicationEvent(ContextRefreshedEvent event) {
				// An annotation's default name takes precedence; the property value is read only
				// when no annotation supplied one.
				String defaultClientName = annoProcessor.defaultClientName;
				List<String> urls = new ArrayList<String>(annoProcessor.annoUrls);
				
				if (props != null && props.clientProps != null) {  
					//加载Property配置，注解中配置的默认客户端名称优先
					if(defaultClientName == null)
						defaultClientName = props.clientProps.get(PropsKey.DEFAULT_CLIENT_NAME);
					
					for(Map.Entry<String, String> entry : props.clientProps.entrySet() ){ 
						if(entry.getKey().equals(PropsKey.DEFAULT_CLIENT_NAME))
							continue;
						
						//将名称附加到URL上，稍后初始化OSFClientManager会用作clientName
						urls.add(entry.getValue() + ";clientName=" + entry.getKey());
					}
				}
 
				// With no URLs initManager is not called, so a default name from annotation or
				// property alone is not applied.
				if(urls.size() > 0){
					ARE.getLog(getClass()).info("加载OSF客户端，URL列表如下："+urls);
					
					OSFClientManager.initManager(defaultClientName, urls);
				}
			}
		};

	}

	/**
	 * @see OSFClientConfig
	 *
	 */
	@Component
	public static class AnnoProcessor implements BeanDefinitionRegistryPostProcessor  {
		//注解中配置的默认客户端名称
		private String defaultClientName;
		
		//注解中也有客户端url，一些静态的客户端在注解中配置
		private List<String> annoUrls = new ArrayList<String>();
		
		/**
		 * Collects settings from every bean annotated with OSFClientConfig. The first non-empty
		 * defaultClientName in the map's iteration order wins, and every value entry is appended
		 * to annoUrls.
		 */
		@Override
		public void postProcessBeanFactory(
				ConfigurableListableBeanFactory beanFactory)
				throws BeansException {
			Map<String, Object> map = 
				beanFactory.getBeansWithAnnotation( OSFClientConfig.class );
			
			if(map.size() == 0){
                // if no beans define @Component and @OSFClientConfig 
				return;
			}
			
			for( Object bean : map.values() ){
				OSFClientConfig config = bean.getClass().getAnnotation( OSFClientConfig.class );

				if (defaultClientName == null) {
					if (!StringX.isEmpty(config.defaultClientName())) {
						defaultClientName = config.defaultClientName();
					}
				} else {
					if (!StringX.isEmpty(config.defaultClientName())) {
					}
				}
				if (config.value().length > 0) {
					for (String s : config.value()) {
						annoUrls.add(s);
					}
				}
			} 
		}
 

		/**
		 * Registers nothing; the class relies only on the bean-factory callback above.
		 */
		@Override 
		public void postProcessBeanDefinitionRegistry(
				BeanDefinitionRegistry registry) throws BeansException {
		}
	}
	
	/**
	 * 获得spring配置文件中osf配置属性
	 */
	@Component
	@ConfigurationProperties(prefix="osf")
	public static class PropClients {
		
		/**
		 * Filled from osf.client.* through setClient, keyed by the part after osf.client.; stays
		 * null when no such property exists.
		 */
		private Map<String, String> clientProps;
		
		public void setClient(Map<String, String> client) {
			this.clientProps = client;
		}
		
		public Map<String, String> getClient() {
			return this.clientProps;
		}
	}
}
