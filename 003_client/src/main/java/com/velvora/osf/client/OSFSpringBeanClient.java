package com.velvora.osf.client;

import com.velvora.are.ARE;
import com.velvora.are.bm.ServiceMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * osf单机内存spring服务调用方式，如果客户端和osf服务端在同一个spring ioc容器中，
 * 可以考虑使用OSFSpringBeanClient，直接取bean进行调用，免去序列化/反序列化开销。
 * <br/>
 * 本类需要被spring扫描为bean，以便获得spring上下文。<br/>
 * url格式为bean://beanId.beanMethod
 */
@Component
public class OSFSpringBeanClient extends AbstractClient implements
		URLCaller,ApplicationListener<ContextRefreshedEvent> {
	
	/**
	 * Static so every instance, Spring-managed or not, sees the context saved by the refresh
	 * event; null until the first refresh.
	 */
	private static ApplicationContext ctx; 
	
	private String beanId;
	private String beanMethod;

	/**
	 * 服务调用的实现：调用id为beanId的bean的beanMethod方法，参数为请求报文。
	 * 调用失败时返回错误码为OSFS2000的响应报文。
	 */
	private ServiceMessage<?> callService(String beanId,String beanMethod,ServiceMessage req) {
		try{
			//未被spring扫描时上下文为空
			if (ctx == null)
				throw new Exception("com.velvora.osf.client.OSFSpringBeanClient not been scanned by spring");
			
			final Object bean = ctx.getBean(beanId);
			// Matches only a public method taking exactly one ServiceMessage parameter; its return
			// value is cast to ServiceMessage.
			final Method method = bean.getClass().getMethod(beanMethod, ServiceMessage.class);
			return (ServiceMessage)method.invoke(bean, req);
		}catch(Throwable e){
			String errorMsg="call osf spring bean client error, beanId="+beanId+",beanMethod="+beanMethod;
			ARE.getLog(getClass()).error(errorMsg,e);
			return createResponseMessage("OSFS2000",errorMsg);
		}
	}
	
	@Override
	public ServiceMessage<?> callService(ServiceMessage req) {
		return callService(beanId,beanMethod,req);
	}

	/* (non-Javadoc)
	 * @see com.velvora.osf.client.URLCaller#callService(java.lang.String, com.velvora.are.bm.ServiceMessage)
	 */
	@Override
	public ServiceMessage callService(String url, ServiceMessage req) {
		// The bean and method come from this URL for this call only; the configured beanId and
		// beanMethod are left unchanged.
		String[] segs = parseUrl(url);
		String beanId =segs[0];
		String beanMethod = segs[1];
		return callService(beanId,beanMethod,req);
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent e) {
		// 保存spring上下文，供按beanId获取bean
		ctx = e.getApplicationContext();
	}

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId; 
	}
	
	public String getBeanMethod() {
		return beanMethod;
	}

	public void setBeanMethod(String beanMethod) {
		this.beanMethod = beanMethod;
	}
	
	public void setUrl(String url){
		String[] segs = parseUrl(url);
		beanId =segs[0];
		beanMethod = segs[1];
	}

	 /**
	  * url 结构： bean://beanId.beanMethod
	  * @param url
	  * @return 数组，两个元素，第一个beanId，第二个beanMethod
	  */
	public String[] parseUrl(String url){
		try{
			String[] segs = url.split("//")[1].split("\\.");
			if (segs.length != 2) {
				throw new Exception("illeal url:" + url);
			}			
			return segs;
		}catch(Exception e){
			throw new RuntimeException("Illegal bean url:"+url+", legal url format is bean://beanId.beanMethod",e);
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.velvora.osf.client.AbstractClient#upload(java.io.InputStream, java.lang.String, java.util.Properties)
	 */
	@Override
	public void upload(InputStream in, String filePath, Properties uploadProp)
			throws Exception
	{
		// Upload and download always throw; this client only performs bean method calls.
		throw new RuntimeException("not supported");
	}

	/* (non-Javadoc)
	 * @see com.velvora.osf.client.AbstractClient#download(java.lang.String, java.io.OutputStream, java.util.Properties)
	 */
	@Override
	public void download(String filePath, OutputStream dest,
			Properties downloadProp) throws Exception
	{
		throw new RuntimeException("not supported");
	} 
}
