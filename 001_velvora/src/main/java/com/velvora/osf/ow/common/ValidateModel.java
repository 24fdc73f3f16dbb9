/*
 * Carries one column validation rule as string properties: its name, parameter, title, column
 * name, Java validator class name and use status, each with a getter and setter and no further
 * logic.
 */
package com.velvora.osf.ow.common;

public class ValidateModel{
	private String validName;
	private String validParam;
	private String validTitle;
	private String colName;
	private String javaValidClass;
	private String useStatus;
	public String getJavaValidClass() {
		return javaValidClass;
	}
	public void setJavaValidClass(String javaValidClass) {
		this.javaValidClass = javaValidClass;
	}
	public String getUseStatus() {
		return useStatus;
	}
	public void setUseStatus(String useStatus) {
		this.useStatus = useStatus;
	}
	public String getValidName() {
		return validName;
	}
	public void setValidName(String validName) {
		this.validName = validName;
	}
	public String getValidParam() {
		return validParam;
	}
	public void setValidParam(String validParam) {
		this.validParam = validParam;
	}
	public String getValidTitle() {
		return validTitle;
	}
	public void setValidTitle(String validTitle) {
		this.validTitle = validTitle;
	}
	public String getColName() {
		return colName;
	}
	public void setColName(String colName) {
		this.colName = colName;
	}
	
}
