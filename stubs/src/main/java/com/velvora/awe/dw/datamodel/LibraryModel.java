/*
 * Stand-in for the vendor runtime's object-window library model: one DATAOBJECT_LIBRARY row (a
 * column of an object window), by column name ignoring case. Flags are the texts "1"/"0".
 */
package com.velvora.awe.dw.datamodel;

import java.util.Map;

public class LibraryModel extends Row {

	public LibraryModel(Map<String, String> values) {
		super(values);
	}

	public String getDoNo() {
		return get("DONO");
	}

	public String getColName() {
		return get("COLNAME");
	}

	public String getColActualName() {
		return get("COLACTUALNAME");
	}

	public String getColTableName() {
		return get("COLTABLENAME");
	}

	public String getColHeader() {
		return get("COLHEADER");
	}

	/** The header as configured (this stand-in translates no header, so the same as getColHeader). */
	public String getOriginalColHeader() {
		return getColHeader();
	}

	public String getColType() {
		return get("COLTYPE");
	}

	public String getColLimit() {
		return get("COLLIMIT");
	}

	public String getColCheckFormat() {
		return get("COLCHECKFORMAT");
	}

	public String getColEditsTyle() {
		return get("COLEDITSTYLE");
	}

	public String getColEditSourceType() {
		return get("COLEDITSOURCETYPE");
	}

	public String getColEditSource() {
		return get("COLEDITSOURCE");
	}

	public String getColHtmlStyle() {
		return get("COLHTMLSTYLE");
	}

	public String getColAlign() {
		return get("COLALIGN");
	}

	public String getColColumnType() {
		return get("COLCOLUMNTYPE");
	}

	public String getColUnit() {
		return get("COLUNIT");
	}

	public String getTips() {
		return get("COLTIPS");
	}

	public String getColDefaultValue() {
		return get("COLDEFAULTVALUE");
	}

	public String getGroupId() {
		return get("GROUPID");
	}

	public String getSortNo() {
		return get("SORTNO");
	}

	public String getColVisible() {
		return get("COLVISIBLE");
	}

	public String getColReadonly() {
		return get("COLREADONLY");
	}

	public String getColRequired() {
		return get("COLREQUIRED");
	}

	public String getColSortable() {
		return get("COLSORTABLE");
	}

	public String getIsFilter() {
		return get("ISFILTER");
	}

	public String getIsAudit() {
		return get("ISAUDIT");
	}

	public int getColSpan() {
		return getInt("COLSPAN");
	}
}
