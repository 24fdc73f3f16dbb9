/*
 * Checks one field's value against rules set as attributes on its field metadata, and on the first
 * failed rule returns false and keeps a message. Both visit overloads run the same order of
 * checks: required, string length, four numeric bounds, code table, inline regex, and then a regex
 * looked up by name. The named regexes come from a properties table that getValidateRegs loads
 * once and all instances share. Only primitive fields are checked; other fields pass. The message
 * stays in error until reset is called, so a reused instance must be reset between uses.
 */
package com.velvora.osf.message;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.util.json.JSONElement;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.tool.ResourceLoader;
import com.velvora.osf.tool.Tools;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 参考配置如下
 * <pre>
 * {@literal <code name='证件类型' tag='IDType' codeTable='01,02,04' required=“true” max="1" maxo="12" min="0" mino="-1" regex="a.bc"/>}
 * </pre>
 */
public class BaseValidator implements FieldVisitor{
	/**
	 * Message of the last failed check. visit sets it only when a check fails and never clears it,
	 * so without reset getError can report an earlier failure.
	 */
	private String error = null;
	public void reset(){
		this.error = null;
	}
	/**
	 * Shared by all instances; volatile so the double-checked lock below hands other threads a
	 * fully loaded table.
	 */
	private volatile static Properties regexProp = null;
	/**
	 * Reads the file named by the OSFValidateRegexConfig setting, with a default path under the
	 * config directory. If no stream is found the table stays empty, and a load exception is
	 * logged as a warning. In both cases the result is stored, so the file is read at most once.
	 */
	public static Properties getValidateRegs(){
		if(regexProp == null){
			synchronized(BaseValidator.class){
				if(regexProp == null){
					Properties prop = new Properties();
					String file = ARE.getProperty("OSFValidateRegexConfig", "${CONFDIR}/osfconfig/validateReg.properties");
					InputStream in = null;
					try{
						in = ResourceLoader.getAsStream(file);
						if(in != null){
							prop.load(in);
						}
					}catch(Exception e){
						ARE.getLog(BaseValidator.class).warn("No validateReg.properties: " + file);
					}finally{
						Tools.tryClose(in);
					}
					regexProp = prop;
				}
			}
		}
		return regexProp;
	}

	@Override
	public boolean visit(ServiceMeta serviceMeta, FieldMeta fieldMeta, JSONElement jsonEle) {
		Object value = jsonEle.getValue();
		// Only primitive fields get checked; objects and arrays fall through to the final return
		// true.
		if(fieldMeta.isPrimitive()){
			String required = fieldMeta.getAttribute("required");
			if("true".equalsIgnoreCase(required)){
				// For type 0 an empty string counts as missing, but for other types only null
				// does, so a type 1 value of 0 passes.
				if(value == null || (jsonEle.getType() == 0 && value.toString().isEmpty())){
					error = "字段:" + fieldMeta.getName() + " 必须，不能配置为空";
					return false;
				}
			}
			if(jsonEle.getType() == 0){
				// A length of zero or less means no limit. Example: with length 5, "abcde" passes
				// and "abcdef" fails.
				int length = DataElement.valueOf(fieldMeta.getLength()).getInt();
				if(length > 0 && value != null && ((String)value).length() > length){
					error = "字段:" + fieldMeta.getName() +" 的长度超长，最大只能为" + length;
					return false;
				}
			}
			if(jsonEle.getType() == 1){
				String strMax = fieldMeta.getAttribute("max");
				if(!StringX.isEmpty(strMax)){
					try{
						// Inclusive upper bound: with max=10, a value of 10 passes and 10.5 fails.
						// A bound that is not a number fails the field with a configuration
						// message. A value that is not a Number only logs an error and skips the
						// bound.
						double max = Double.parseDouble(strMax);
						if(!(value instanceof Number)){
							ARE.getLog(getClass()).error("字段:" + fieldMeta.getName() + " 不是number类型，所以配置的最大最小校验被忽略");
						}else{
							double dvalue = Double.valueOf(value.toString());
							if(dvalue > max){
								error = "字段:" + fieldMeta.getName() + " 的最大值只能为" + max;
								return false;
							}
						}
						
					}catch(NumberFormatException e){
						error = "字段:" + fieldMeta.getName() + " 校验配置出错  max不为数字：" + strMax;
						return false;
					}
				}
			}
			if(jsonEle.getType() == 1){
				String strMax = fieldMeta.getAttribute("maxo");
				if(!StringX.isEmpty(strMax)){
					try{
						// Exclusive upper bound: with maxo=10, a value of 10 already fails.
						double max = Double.parseDouble(strMax);
						if(!(value instanceof Number)){
							ARE.getLog(getClass()).error("字段:" + fieldMeta.getName() + " 不是number类型，所以配置的最大最小校验被忽略");
						}else{
							double dvalue = Double.valueOf(value.toString());
							if(dvalue >= max){
								error = "字段:" + fieldMeta.getName() + " 的最大值(不包含)只能为" + max;
								return false;
							}
						}
						
					}catch(NumberFormatException e){
						error = "字段:" + fieldMeta.getName() + " 校验配置出错  maxo不为数字：" + strMax;
						return false;
					}
				}
			}
			if(jsonEle.getType() == 1){
				String strMin = fieldMeta.getAttribute("min");
				if(!StringX.isEmpty(strMin)){
					try{
						// Inclusive lower bound: with min=0, a value of 0 passes and -1 fails.
						double min = Double.parseDouble(strMin);
						if(!(value instanceof Number)){
							ARE.getLog(getClass()).error("字段:" + fieldMeta.getName() + " 不是number类型，所以配置的最大最小校验被忽略");
						}else{
							double dvalue = Double.valueOf(value.toString());
							if(dvalue < min){
								error = "字段:" + fieldMeta.getName() + " 的最小只能为" + min;
								return false;
							}
						}
						
					}catch(NumberFormatException e){
						error = "字段:" + fieldMeta.getName() + " 校验配置出错  min不为数字：" + strMin;
						return false;
					}
				}
			}
			if(jsonEle.getType() == 1){
				String strMin = fieldMeta.getAttribute("mino");
				if(!StringX.isEmpty(strMin)){
					try{
						// Exclusive lower bound: with mino=-1, a value of -1 fails and -0.5
						// passes.
						double min = Double.parseDouble(strMin);
						if(!(value instanceof Number)){
							ARE.getLog(getClass()).error("字段:" + fieldMeta.getName() + " 不是number类型，所以配置的最大最小校验被忽略");
						}else{
							double dvalue = Double.valueOf(value.toString());
							if(dvalue <= min){
								error = "字段:" + fieldMeta.getName() + " 的最小(不包括)只能为" + min;
								return false;
							}
						}
						
					}catch(NumberFormatException e){
						error = "字段:" + fieldMeta.getName() + " 校验配置出错mino不为数字：" + strMin;
						return false;
					}
				}
			}
			String codeTable = fieldMeta.getAttribute("codeTable");
			if(!StringX.isEmpty(codeTable)){
				//Format:A,B,C\,D,E  解析为【A】，【B】，【C,D】，【E】
				final String tag = "${@_this_Is_Tag@}";
				// Before splitting, escaped commas become the tag so they stay inside one entry.
				// Commas in the value become the same tag so both sides compare alike. Example:
				// A,B,C\,D,E splits into A, B, C{tag}D and E, and the value C,D becomes C{tag}D
				// and is found. A null value is compared as the text null.
				String maskedTable = codeTable.replace("\\,", tag);
				List<String> list = Arrays.asList(maskedTable.split("\\,"));
				String strValue = (value + "").replace(",", tag);
				if(!list.contains(strValue)){
					error = "字段:" + fieldMeta.getName() + " 不包含在枚举值中：" + codeTable;
					return false;
				}
			}
			String regex = fieldMeta.getAttribute("regex");
			if(!StringX.isEmpty(regex)){
				// A null value passes and returns at once, so the regexRef check is not reached
				// for it.
				if(value == null){
					return true;
				}
				Pattern p = null;
				try{
					// The pattern is compiled on each call, and an invalid expression fails the
					// field instead of throwing.
					p = Pattern.compile(regex);
				}catch(Exception e){
					error = "字段" + fieldMeta.getName() + "校验的正则表达式不正确：" + regex;
					return false;
				}
				Matcher matcher = p.matcher(value.toString());
				// matches() needs the whole text to match, so regex [0-9]+ rejects 12a.
				if(!matcher.matches()){
					error = "字段" + fieldMeta.getName() + "(" + value + ") 不匹配正则：" + regex;
					return false;
				}
			}
			String regexRef = fieldMeta.getAttribute("regexRef");
			if(!StringX.isEmpty(regexRef)){
				if(value == null){
					return true;
				}
				// regexRef is a key into the shared table; a key that is not there fails with its
				// own message.
				String reg = getValidateRegs().getProperty(regexRef);
				if(reg == null){
					error = "regexRef:" + regexRef + " can't be found"; 
					return false;
				}
				Pattern p = null;
				try{
					p = Pattern.compile(reg);
				}catch(Exception e){
					error = "字段" + fieldMeta.getName() + "正则不正确：" + reg;
					return false;
				}
				Matcher matcher = p.matcher(value.toString());
				if(!matcher.matches()){
					error = "字段:" + fieldMeta.getName() + " 不匹配正则：" + reg;
					return false;
				}
			}
		}else if(fieldMeta.isObject() || fieldMeta.isObjectArray() || fieldMeta.isPrimitiveArray()){
		}
		// Reached when all configured checks pass, or when the field is not primitive.
		return true;
	}
	/**
	 * Returns the last failure message, or null if there has been none since construction or
	 * reset.
	 */
	public String getError() {
		return error;
	}

	/**
	 * Same checks in the same order as the JSONElement overload, but a null fieldMeta passes
	 * without the element being read.
	 */
	@Override
	public boolean visit(ServiceMeta serviceMeta, FieldMeta fieldMeta, JsonElement jsonEle) {
		if(fieldMeta == null){
			return true;
		}
		Object value = jsonEle.getValue();
		if(fieldMeta.isPrimitive()){
			String required = fieldMeta.getAttribute("required");
			if("true".equalsIgnoreCase(required)){
				// Same rule as above: only type 0 treats an empty string as missing.
				if(value == null || (jsonEle.getType() == 0 && value.toString().isEmpty())){
					error = "字段:" + fieldMeta.getName() + " 必须，不能配置为空";
					return false;
				}
			}
			if(jsonEle.getType() == 0){
				int length = DataElement.valueOf(fieldMeta.getLength()).getInt();
				// A length of zero or less means no limit.
				if(length > 0 && value != null && ((String)value).length() > length){
					error = "字段:" + fieldMeta.getName() +" 的长度超长，最大只能为" + length;
					return false;
				}
			}
			if(jsonEle.getType() == 1){
				String strMax = fieldMeta.getAttribute("max");
				if(!StringX.isEmpty(strMax)){
					try{
						double max = Double.parseDouble(strMax);
						// A value that is not a Number only logs and skips this bound; a bound
						// that cannot be parsed fails the field.
						if(!(value instanceof Number)){
							ARE.getLog(getClass()).error("字段:" + fieldMeta.getName() + " 不是number类型，所以配置的最大最小校验被忽略");
						}else{
							double dvalue = Double.valueOf(value.toString());
							if(dvalue > max){
								error = "字段:" + fieldMeta.getName() + " 的最大值只能为" + max;
								return false;
							}
						}
						
					}catch(NumberFormatException e){
						error = "字段:" + fieldMeta.getName() + " 校验配置出错  max不为数字：" + strMax;
						return false;
					}
				}
			}
			if(jsonEle.getType() == 1){
				String strMax = fieldMeta.getAttribute("maxo");
				if(!StringX.isEmpty(strMax)){
					try{
						double max = Double.parseDouble(strMax);
						if(!(value instanceof Number)){
							ARE.getLog(getClass()).error("字段:" + fieldMeta.getName() + " 不是number类型，所以配置的最大最小校验被忽略");
						}else{
							double dvalue = Double.valueOf(value.toString());
							// Exclusive bound: a value equal to maxo fails.
							if(dvalue >= max){
								error = "字段:" + fieldMeta.getName() + " 的最大值(不包含)只能为" + max;
								return false;
							}
						}
						
					}catch(NumberFormatException e){
						error = "字段:" + fieldMeta.getName() + " 校验配置出错  maxo不为数字：" + strMax;
						return false;
					}
				}
			}
			if(jsonEle.getType() == 1){
				String strMin = fieldMeta.getAttribute("min");
				if(!StringX.isEmpty(strMin)){
					try{
						double min = Double.parseDouble(strMin);
						if(!(value instanceof Number)){
							ARE.getLog(getClass()).error("字段:" + fieldMeta.getName() + " 不是number类型，所以配置的最大最小校验被忽略");
						}else{
							double dvalue = Double.valueOf(value.toString());
							if(dvalue < min){
								error = "字段:" + fieldMeta.getName() + " 的最小只能为" + min;
								return false;
							}
						}
						
					}catch(NumberFormatException e){
						error = "字段:" + fieldMeta.getName() + " 校验配置出错  min不为数字：" + strMin;
						return false;
					}
				}
			}
			if(jsonEle.getType() == 1){
				String strMin = fieldMeta.getAttribute("mino");
				if(!StringX.isEmpty(strMin)){
					try{
						double min = Double.parseDouble(strMin);
						if(!(value instanceof Number)){
							ARE.getLog(getClass()).error("字段:" + fieldMeta.getName() + " 不是number类型，所以配置的最大最小校验被忽略");
						}else{
							double dvalue = Double.valueOf(value.toString());
							// Exclusive bound: a value equal to mino fails.
							if(dvalue <= min){
								error = "字段:" + fieldMeta.getName() + " 的最小(不包括)只能为" + min;
								return false;
							}
						}
						
					}catch(NumberFormatException e){
						error = "字段:" + fieldMeta.getName() + " 校验配置出错mino不为数字：" + strMin;
						return false;
					}
				}
			}
			String codeTable = fieldMeta.getAttribute("codeTable");
			if(!StringX.isEmpty(codeTable)){
				//Format:A,B,C\,D,E  解析为【A】，【B】，【C,D】，【E】
				final String tag = "${@_this_Is_Tag@}";
				// Same escaping as above: C\,D in the table and C,D in the value both become
				// C{tag}D.
				String maskedTable = codeTable.replace("\\,", tag);
				List<String> list = Arrays.asList(maskedTable.split("\\,"));
				String strValue = (value + "").replace(",", tag);
				if(!list.contains(strValue)){
					error = "字段:" + fieldMeta.getName() + " 不包含在枚举值中：" + codeTable;
					return false;
				}
			}
			String regex = fieldMeta.getAttribute("regex");
			if(!StringX.isEmpty(regex)){
				if(value == null){
					return true;
				}
				Pattern p = null;
				try{
					p = Pattern.compile(regex);
				}catch(Exception e){
					error = "字段" + fieldMeta.getName() + "校验的正则表达式不正确：" + regex;
					return false;
				}
				Matcher matcher = p.matcher(value.toString());
				if(!matcher.matches()){
					error = "字段" + fieldMeta.getName() + "(" + value + ") 不匹配正则：" + regex;
					return false;
				}
			}
			String regexRef = fieldMeta.getAttribute("regexRef");
			if(!StringX.isEmpty(regexRef)){
				// A null value passes here at once.
				if(value == null){
					return true;
				}
				// Uses the same lazily loaded shared table as the first overload.
				String reg = getValidateRegs().getProperty(regexRef);
				if(reg == null){
					error = "regexRef:" + regexRef + " can't be found"; 
					return false;
				}
				Pattern p = null;
				try{
					p = Pattern.compile(reg);
				}catch(Exception e){
					error = "字段" + fieldMeta.getName() + "正则不正确：" + reg;
					return false;
				}
				Matcher matcher = p.matcher(value.toString());
				if(!matcher.matches()){
					error = "字段:" + fieldMeta.getName() + " 不匹配正则：" + reg;
					return false;
				}
			}
		}else if(fieldMeta.isObject() || fieldMeta.isObjectArray() || fieldMeta.isPrimitiveArray()){
		}
		// All configured checks passed, or the field is not primitive.
		return true;
	}
}
