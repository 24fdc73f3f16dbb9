/*
 * Stand-in for the vendor runtime's object-window group model: one DATAOBJECT_GROUP row (a
 * group of columns on a form), by column name ignoring case.
 */
package com.velvora.awe.dw.datamodel;

import java.util.Map;

public class GroupModel extends Row {

	public GroupModel(Map<String, String> values) {
		super(values);
	}

	public String getDoNo() {
		return get("DONO");
	}

	public String getDockId() {
		return get("DOCKID");
	}

	public String getDockName() {
		return get("DOCKNAME");
	}

	public String getSortNo() {
		return get("SORTNO");
	}

	public String getIsExpand() {
		return get("ISEXPAND");
	}

	public String getStyleId() {
		return get("STYLEID");
	}

	public String getGroupHead() {
		return get("GROUPHEAD");
	}

	public String getGroupFoot() {
		return get("GROUPFOOT");
	}

	public String getGroupBody() {
		return get("GROUPBODY");
	}

	public String getGroupBody1() {
		return get("GROUPBODY1");
	}

	public String getGroupBody2() {
		return get("GROUPBODY2");
	}

	public int getColCount() {
		return getInt("COLCOUNT");
	}
}
