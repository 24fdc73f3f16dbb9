/*
 * Describes one exported column: the source column name, the header title, an output format
 * pattern and an optional array of code values. The setters for name, title and format return
 * this, so those calls can be chained.
 */
package com.velvora.osf.ow.service.exports;

/**
 * 用于构建导出的rule
 */
public class ExportRule {
	
	public static final String FORMAT_DATE = "yyyy/MM/dd";
	public static final String FORMAT_LONG = "##,##0";
	
	/**
	 * 列名称
	 */
	private String colName;
	/**
	 * 列标题
	 */
	private String colTitle;
	/**
	 * 格式转换
	 */
	private String format;
	/**
	 * 代码
	 */
	private String[] codes;
	public String[] getCodes() {
		return codes;
	}
	public void setCodes(String[] codes) {
		this.codes = codes;
	}
	public ExportRule(){}
	/**
	 * Leaves codes null; OWSupport.loadQueryInfo fills codes through setCodes and uses an empty
	 * array rather than null when no codes load.
	 */
	public ExportRule(String colName,String colTitle,String format){
		this.colName = colName;
		this.colTitle = colTitle;
		this.format = format;
	}
	public String getColName() {
		return colName;
	}
	public ExportRule setColName(String colName) {
		this.colName = colName;
		return this;
	}
	public String getColTitle() {
		return colTitle;
	}
	public ExportRule setColTitle(String colTitle) {
		this.colTitle = colTitle;
		return this;
	}
	public String getFormat() {
		return format;
	}
	public ExportRule setFormat(String format) {
		this.format = format;
		return this;
	}
	
	
}
