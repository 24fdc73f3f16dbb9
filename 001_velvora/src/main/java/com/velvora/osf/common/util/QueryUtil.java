/*
 * Turns a list of filter fields into a SQL condition fragment with named bind placeholders, and
 * into the list of values for those placeholders. getQueryStatement and setQueryParameter walk the
 * list by the same rules, so both must get the same list for each placeholder to receive a value.
 * Each bind name is mq_ plus the field name with dots turned into underscores, with _0 and _1 for
 * range ends and _0, _1, ... for in-list items. Both methods skip null entries and empty values,
 * and both URL-decode only the start value.
 */
package com.velvora.osf.common.util;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.awe.util.FormatHelp;
import com.velvora.osf.message.FilterField;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public final class QueryUtil {
	//把构造方法私有化，不允许实例化此类
	private QueryUtil(){}
	
	/**
	 * 静态方法生成sql语句
	 * @param filterFields List<FilterField>
	 * @param isNeedWhere  boolean
	 * @return
	 */
	public static String getQueryStatement(List<FilterField> filterFields, boolean isNeedWhere){
		String returnSql = "";
		//查询条件
		StringBuffer querySql = new StringBuffer(1024);
		
		//构造筛选模式的sql语句
		if(filterFields != null && filterFields.size() > 0){
			for (FilterField ff : filterFields) { 
				if(ff == null){
					continue;
				}
				String name = ff.getName();        //字段名
				// A field t.amount becomes bind name mq_t_amount, and setQueryParameter builds the
				// same name the same way.
				String bindColName = name.replace(".","_");
				String startValue = ff.getStartValue();	//开始TEXT值
				if(startValue != null){	//防止值中出现中文
					// URLDecoder turns + into a space and %xx escapes into characters; a % not
					// followed by two hex digits throws IllegalArgumentException.
					startValue = URLDecoder.decode(startValue);
				}
				
				String endValue = ff.getEndValue();	  	//结束TEXT值
				int    option    = ff.getOption();//将要使用的选项
				
				//5：日期区间，2：数值区间，3：月份区间
				if(option == FilterField.DATE_RANGE || 
				   option == FilterField.NUMBER_RANGE || 
				   option == FilterField.STRING_RANGE){
					/**
					 * 当两值都为空，则当作空条件过滤
					 * 当两值有一个有值，另一个无值，则当作单边约束查询，使用 <= 或 >= 比较
					 * 当两值都有值时，则是两边约束的区间查询，使用 between 比较
					 */
					if(StringX.isEmpty(startValue)){
						if(!StringX.isEmpty(endValue)){
							// Only the end is set, so only the _1 placeholder appears;
							// setQueryParameter then binds only _1 as well.
							querySql.append(name + " <= "+":mq_"+bindColName+"_1 and ");
						}
					}else if(StringX.isEmpty(endValue)){
						querySql.append(name + " >= "+":mq_"+bindColName+"_0 and ");
					}else{
						querySql.append(name + " between "+":mq_"+bindColName+"_0 and :mq_"
	                              +bindColName+"_1 and ");
					}	
				}else{		
			    	// For the remaining options the end value plays no part, and an empty start
			    	// value adds no condition.
			    	if(!StringX.isEmpty(startValue)){
			    		switch (option) {
							case FilterField.STRING_COMPLETE_MATCH:	//等于
								querySql.append(name + " = "+":mq_"+bindColName + " and ");
								break;
							case FilterField.STRING_INCOMPLETE_MATCH:	//前缀匹配
								// Prefix and contains matching write the same like clause; the %
								// wildcards are added to the bound value in setQueryParameter.
								querySql.append(name + " like "+":mq_"+bindColName + " and ");
								break;
							case FilterField.STRING_MULTI_VALUE:	//in 列表
								StringBuffer columnsin = new StringBuffer();
								columnsin.append("(");
								// Splits on comma or pipe, so a|b,c gives (:mq_x_0, :mq_x_1,
								// :mq_x_2); setQueryParameter splits the same text the same way
								// and binds one value per placeholder.
								String [] values = startValue.split("[,|]");
								for(int i=0;i<values.length;i++){
									if(i!=0){
										columnsin.append(", ");
									}
									columnsin.append(":mq_"+bindColName+"_"+i);
								}
								columnsin.append(")");
								querySql.append(name + " in "+columnsin.toString() + " and ");
								break;
							case FilterField.STRING_INCOMPLETE_MATCH_INC:	//包含
								querySql.append(name + " like "+":mq_"+bindColName+" and ");
								break;
							default:
								querySql.append(name + " = "+":mq_"+bindColName+" and ");
								break;
						}	    	
			    	}
				}
			}	
			
			// Every condition ends in " and ", so for " where a = :mq_a and " cutting four
			// characters removes "and " and leaves " where a = :mq_a ". With isNeedWhere false,
			// the fragment starts with " and " so it can follow an existing where clause. When no
			// condition is produced, the result is "".
			if(querySql.length()>0){
				querySql.insert(0, isNeedWhere ? " where " : " and ");
				returnSql=querySql.substring(0,querySql.length()-4);	
			}
			return returnSql;
		}else{
			return returnSql;	
		}	
	}
	
	/**
	 * 生成查询条件对应的绑定参数
	 * @param filterFields List<FilterField>
	 * @return
	 */
	public static List<DataElement> setQueryParameter(List<FilterField> filterFields){
		List<DataElement> params = new ArrayList<DataElement>();
	
		//构造筛选模式的sql语句
		if(filterFields != null && filterFields.size() > 0){
			for (FilterField filterField : filterFields) { 	
				if(filterField == null){
					continue;
				}
				String name = filterField.getName();        //字段名
				String bindColName = name.replace(".","_");
				String startValue = filterField.getStartValue();	//开始TEXT值
				if(startValue != null){	//防止值中出现中文
					startValue = URLDecoder.decode(startValue);
				}
				
				String endValue = filterField.getEndValue();	  	//结束TEXT值
				int	   option    = filterField.getOption();//将要使用的选项
				
				// Range ends are bound only when non-empty, matching the placeholders
				// getQueryStatement wrote; dates are parsed with FormatHelp.FORMAT_DATE.
				if(FilterField.DATE_RANGE == option){	//日期区间
		    		if(!StringX.isEmpty(startValue)){
		    			params.add(DataElement.valueOf("mq_"+bindColName+"_0", StringX.parseDate(startValue, FormatHelp.FORMAT_DATE)));
		    		}
		    		if(!StringX.isEmpty(endValue)){
		    			params.add(DataElement.valueOf("mq_"+bindColName+"_1", StringX.parseDate(endValue, FormatHelp.FORMAT_DATE)));
		    		}		
				}else if(FilterField.STRING_RANGE == option){	//月份区间
		    		if(!StringX.isEmpty(startValue)){
		    			params.add(DataElement.valueOf("mq_"+bindColName+"_0", startValue));
		    		}
		    		if(!StringX.isEmpty(endValue)){
		    			params.add(DataElement.valueOf("mq_"+bindColName+"_1", endValue));
		    		}		
				}else if(FilterField.NUMBER_RANGE == option){	//数值区间
		    		if(!StringX.isEmpty(startValue)){
		    			// Thousands separators are stripped, so 1,234.5 binds 1234.5; text that is
		    			// still not a number throws NumberFormatException.
		    			params.add(DataElement.valueOf("mq_"+bindColName+"_0", Double.parseDouble(startValue.replace(",",""))));
		    		}
		    		if(!StringX.isEmpty(endValue)){
		    			params.add(DataElement.valueOf("mq_"+bindColName+"_1", Double.parseDouble(endValue.replace(",", ""))));
		    		}		
				}else if(FilterField.STRING_MULTI_VALUE == option){	//in 列表
			    	if(!StringX.isEmpty(startValue)){
				    	String [] values = startValue.split("[,|]");
					    for(int i=0;i<values.length;i++){
							params.add(DataElement.valueOf("mq_"+bindColName+"_"+i, values[i]));
						}  
			    	}
				}else{			
			    	if(!StringX.isEmpty(startValue)){
			    		if(FilterField.STRING_INCOMPLETE_MATCH == option){
			    			// A prefix match binds abc as abc%, and a contains match binds it as
			    			// %abc%.
			    			params.add(DataElement.valueOf("mq_"+bindColName, startValue+"%"));
			    		}else if(FilterField.STRING_INCOMPLETE_MATCH_INC == option){
			    			params.add(DataElement.valueOf("mq_"+bindColName, "%"+startValue+"%"));
			    		}else{//其他选项按等于处理
			    			params.add(DataElement.valueOf("mq_"+bindColName, startValue));
			    		}
			    	}  
				}
			}
			return params;
		}else{
			return params;	
		}	
	}	
}
