/*
 * Holds one filter condition: a field name, a start value, an optional end value and an int match
 * option taken from the constants below. Nothing here checks that the option is one of those
 * constants or that the values suit it.
 */
package com.velvora.osf.message;

public class FilterField {
	public static final int STRING_COMPLETE_MATCH = 0 ;
	public static final int STRING_INCOMPLETE_MATCH = 1 ;
	/**
	 * The option codes do not run in order: this one is 10 and DATE_RANGE is 5. Compare against
	 * the names, not against numeric ranges.
	 */
	public static final int STRING_INCOMPLETE_MATCH_INC = 10 ;
	public static final int NUMBER_RANGE = 2 ;
	public static final int STRING_RANGE = 3 ;
	public static final int DATE_RANGE = 5 ;
	public static final int STRING_MULTI_VALUE = 4 ;
	private String name ; //字段属性名
	private String startValue ; 
	private String endValue ;
	private int option ;  //match option
	public FilterField(String name,String startValue,String endValue,int option){
		this.name = name ;
		this.startValue = startValue ;
		this.endValue = endValue ;
		this.option = option ;
	}
	
	/**
	 * Shorthand for a single-value filter: the end value is null and the option is
	 * STRING_COMPLETE_MATCH.
	 */
	public FilterField(String name,String startValue){
		this.name = name ;
		this.startValue = startValue ;
		this.endValue = null ;
		this.option = FilterField.STRING_COMPLETE_MATCH ;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getStartValue() {
		return startValue;
	}
	public void setStartValue(String startValue) {
		this.startValue = startValue;
	}
	public String getEndValue() {
		return endValue;
	}
	public void setEndValue(String endValue) {
		this.endValue = endValue;
	}
	public int getOption() {
		return option;
	}
	public void setOption(int option) {
		this.option = option;
	}
}
