/*
 * Fills the values of a catalog's virtual fields by reading each field's actual-name text as a
 * static call, such as CodeManager.getItemName('X',Status), and running it. parseStaticFunction
 * splits that text into class, method and arguments, taking quoted arguments as constants and the
 * others as attribute values of the BizObject. setVirtualFieldValues calls NameManager.getItemName
 * and CodeManager.getItemName or getItemNames directly with the language, and calls any other
 * method by reflection. Results go into the map, keyed by virtual field name.
 */
package com.velvora.osf.ow.common;

import com.velvora.are.jbo.BizObject;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类反射辅助类，由于 cacheFunction 属性配置是自由结构，所以直接从 cacheFunction 中用 String 调用相应的 function();以获取虚拟字段数据
 * getContent();
 * parseStaticFunction();
 * setVirtualFieldValues();
 *
 */
public class CacheFunctionReflectData {
	/**
	 * These fields are filled by parseStaticFunction and keep their defaults until it runs.
	 */
	private String reflectClassName = "";
	private String reflectFunctionName = "";
	private String reflectParameters = "";
	private String[] reflectParameterArray;
	private Class<?>[] reflectParamTypes = null;
	public String getReflectClassName() {
		return reflectClassName;
	}
	public String getReflectFunctionName() {
		return reflectFunctionName;
	}
	public String getReflectParameters() {
		return reflectParameters;
	}
	public Class<?>[] getReflectParamTypes(){
		return reflectParamTypes;
	}
	public static void setVirtualFieldValues(BizObject bizObj,CatalogModel model,Map<Object, Object> virtualFieldValues,String language) throws Exception{
		// Nothing is filled when the model has no virtual field list or no map is given.
		if(model.virtualField == null || virtualFieldValues == null) return;
		for(int i=0;i<model.virtualField.size();i++){		//遍历虚拟字段
				LibraryModel lm = model.getItemByName(model.virtualField.get(i));
				if(lm!=null){
					String sCacheFunction = lm.getColActualName();
					CacheFunctionReflectData data = new CacheFunctionReflectData();
					data.parseStaticFunction(bizObj,sCacheFunction);
					Class<?> c = Class.forName(data.reflectClassName);
					// The direct calls read the first two arguments, so the expression must supply
					// at least two.
					if(c==com.velvora.dict.als.manage.NameManager.class && "getItemName".equals(data.reflectFunctionName)){
						//名称中可能包含'号，非法，需要替换掉
						String sItemName = com.velvora.dict.als.manage.NameManager.getItemName(data.reflectParameterArray[0],data.reflectParameterArray[1],language);
						virtualFieldValues.put(model.virtualField.get(i), sItemName.replaceAll("'", "&acute;"));
						continue;
					}
					if(c==com.velvora.dict.als.manage.CodeManager.class){
						if("getItemName".equals(data.reflectFunctionName)){
							virtualFieldValues.put(model.virtualField.get(i), com.velvora.dict.als.manage.CodeManager.getItemName(data.reflectParameterArray[0],data.reflectParameterArray[1],language));
							continue;
						}
						if("getItemNames".equals(data.reflectFunctionName)){
							virtualFieldValues.put(model.virtualField.get(i), com.velvora.dict.als.manage.CodeManager.getItemNames(data.reflectParameterArray[0],data.reflectParameterArray[1],language));
							continue;
						}
					}
					// Every argument is typed String, so getMethod finds only a public method that
					// takes exactly that many String parameters; its result is cast to String.
					Method m=c.getMethod(data.reflectFunctionName,data.reflectParamTypes);
					String result = "";
					// reflectParameters is "" only when the call text had no arguments; otherwise
					// parseStaticFunction left it as the comma-joined values.
					if(data.reflectParameters.equals("")){		//reflectParameters为空
						if(m.getParameterTypes() == null || m.getParameterTypes().length==0){
							result = (String)m.invoke(c);
						}else{
							result = (String)m.invoke(c, "");		//指定带参数的情况，则invoke也会是带参数
						}
					}else{														//reflectParameters 不为空
						// The cast passes each string as its own argument rather than as one array
						// argument.
						result = (String)m.invoke(c, (Object [])data.reflectParameterArray);
					}
					virtualFieldValues.put(model.virtualField.get(i), result);
				}
			}
	}
	protected void parseStaticFunction(BizObject bizObj,String function) throws Exception{
		if(function == null) return ;
		// The first ( ends the class-and-method part, and the last dot before it splits the two.
		// For example, NameManager.getItemName(...) gives class
		// com.velvora.dict.als.manage.NameManager, because a class name without a dot gets that
		// package prefix. Text with no ( or no dot before it throws
		// StringIndexOutOfBoundsException.
		int iParen = function.indexOf("(");
		int iDot = function.substring(0, iParen).lastIndexOf(".");				
		reflectClassName = function.substring(0, iDot);
		if(reflectClassName.indexOf(".") == -1){
			reflectClassName = "com.velvora.dict.als.manage." + reflectClassName;
		}
		reflectFunctionName =function.substring(iDot+1,iParen);
		// The lazy match runs from the first ( to the first ), and the next line drops both
		// parentheses; if no ) follows, getContent gives "" and that substring throws.
		function = getContent(function, "\\([\\w\\W]*?\\)");
		function = function.substring(1,function.length()-1);
		// Arguments are split on commas without trimming, and a blank list gives no arguments.
		String[] params = function.trim().length() == 0 ? new String[0] : function.split("\\,");
		
		reflectParamTypes = new Class[params.length];
		reflectParameterArray = new String[reflectParamTypes.length];
		this.reflectParameters = params.length == 0 ? "" : null;
		for(int i=0;i<params.length;i++){
			reflectParamTypes[i] = String.class;
			// A constant loses its first and last characters. Any other text is an attribute name
			// of bizObj, and a null attribute value becomes "".
			if(params[i].startsWith("\"")||params[i].startsWith("'")){//指明常量
				params[i] = params[i].substring(1,params[i].length()-1);
			}else{
				if(bizObj.getAttribute(params[i]).getValue()==null){
					params[i] = "";
				}else{
					params[i] = bizObj.getAttribute(params[i]).getString();
				}
			}
			reflectParameterArray[i] = params[i];
			if(reflectParameters==null){
				reflectParameters = params[i];
			}else{
				reflectParameters += "," + params[i];
			}
		}
	}
	public String getContent(String Body, String ReguPattern) throws Exception{
		String sResult = "";
		//将符合正则表达式的第一段文字内容取出
		Pattern p = Pattern.compile(ReguPattern);
		Matcher m = p.matcher(Body);
		if(m.find()) {
		    sResult= m.group(0);
		}
		return sResult;
	}
}
