/*
 * Wraps a Json object as a named-parameter store, with chainable setters and with getters that
 * throw on a missing name instead of returning null.
 */
package com.velvora.osf.ow.common;

import com.velvora.are.lang.json.Json;

public class OWPage{

	public OWPage(Json map)
	{
		this.map=map;
	}
	/**
	 * 空构造函数
	 */
	public OWPage()
	{
		
	}
	/**
	 * Declared after the constructors but initialized before their bodies run, so OWPage(Json)
	 * replaces this empty object.
	 */
	private Json map=Json.createObject();
	public OWPage setParameters(Json map)
	{
		this.map=map;
		return this;
	}
	public String getParameter(String paramName)
		throws Exception{
		Object value = map.getValue(paramName);
		if(value==null){
			throw new Exception("请求报文中不存在"+paramName+"参数");
		}
		return value.toString() ;
	}
	///与getParameter一致，只是名称换了一下而已。
	public String getAttribute(String paramName)
	throws Exception{
		return getParameter(paramName);
	}
	public OWPage setParameter(String paramName,String value)
	{
		this.map.putElement(paramName, value);
		return this;
	}
}
