/*
 * Holds the settings of one display group: identifiers, names, audit users and times, sort number,
 * head, body and foot texts, column count, style, expand and hide flags, and language. It exposes
 * them through plain getters and setters that store whatever they receive without checks or
 * conversion. Apart from colCount, every field is a String that stays null until set.
 */
package com.velvora.osf.ow.common;

import java.io.Serializable;

/**
 * Every field is a String or an int, so default Java serialization covers the whole object.
 */
public class GroupModel implements Serializable {

	private String doNo;
	private String dockId;
	private String dockName;
	private String inputUser;
	/**
	 * The audit times are kept as plain strings; no date format is checked or parsed here.
	 */
	private String inputTime;
	private String updateUser;
	private String updateTime;
	private String inputOrg;
	private String sortNo;
    private String groupHead;
    private String groupFoot;
    private String groupBody;
	/**
	 * The only primitive field, so it reads 0 rather than null when never set.
	 */
	private int colCount;
	private String styleId;
	/**
	 * Stored as strings rather than booleans; nothing here limits their values, so readers must
	 * decide which strings mean yes.
	 */
	private String isExpand;
	private String groupBody1;
	private String groupBody2;
	private String language;
	
	private String hideFlag;

	public String getDoNo() {
		return doNo;
	}

	public void setDoNo(String doNo) {
		this.doNo = doNo;
	}

	public String getDockId() {
		return dockId;
	}

	public void setDockId(String dockId) {
		this.dockId = dockId;
	}

	public String getDockName() {
		return dockName;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
	
	public void setDockName(String dockName) {
		this.dockName = dockName;
	}

	public String getInputUser() {
		return inputUser;
	}

	public void setInputUser(String inputUser) {
		this.inputUser = inputUser;
	}

	public String getInputTime() {
		return inputTime;
	}

	public void setInputTime(String inputTime) {
		this.inputTime = inputTime;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getInputOrg() {
		return inputOrg;
	}

	public void setInputOrg(String inputOrg) {
		this.inputOrg = inputOrg;
	}

	public String getSortNo() {
		return sortNo;
	}

	public void setSortNo(String sortNo) {
		this.sortNo = sortNo;
	}

	public String getGroupHead() {
		return groupHead;
	}

	public void setGroupHead(String groupHead) {
		this.groupHead = groupHead;
	}

	public String getGroupFoot() {
		return groupFoot;
	}

	public void setGroupFoot(String groupFoot) {
		this.groupFoot = groupFoot;
	}

	public String getGroupBody() {
		return groupBody;
	}

	public void setGroupBody(String groupBody) {
		this.groupBody = groupBody;
	}

	public int getColCount() {
		return colCount;
	}

	public void setColCount(int colCount) {
		this.colCount = colCount;
	}

	public String getStyleId() {
		return styleId;
	}

	public void setStyleId(String styleId) {
		this.styleId = styleId;
	}

	public String getIsExpand() {
		return isExpand;
	}

	public void setIsExpand(String isExpand) {
		this.isExpand = isExpand;
	}

	public String getGroupBody1() {
		return groupBody1;
	}

	public void setGroupBody1(String groupBody1) {
		this.groupBody1 = groupBody1;
	}

	public String getGroupBody2() {
		return groupBody2;
	}

	public void setGroupBody2(String groupBody2) {
		this.groupBody2 = groupBody2;
	}

	public String getHideFlag() {
		return hideFlag;
	}

	public void setHideFlag(String hideFlag) {
		this.hideFlag = hideFlag;
	}

	public String getLanguage() {
		return language;
	}
}
