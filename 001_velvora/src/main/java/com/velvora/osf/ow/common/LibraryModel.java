/*
 * Describes one configured column as a mutable bean: table and column names, display and edit
 * settings, validation flags and layout values, each with a getter and setter. Its only logic is
 * createCodes, which turns colEditSourceType and colEditSource into a flat String array of option
 * values. Those values come from the code manager, from a comma list, or from a JBO query. Unset
 * fields stay null, false or 0 until a caller sets them.
 */
package com.velvora.osf.ow.common;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.dict.als.manage.CodeManager;

import java.util.List;

public class LibraryModel{ 
	private String tableName;
	private String colActualName;
	private String colName;
	private String dono;
	private String colHeader;
	private String sortNo;
	private String colType;
	private String colUnit;
	private String colColumnType;
	private String colCheckFormat;
	private String colAlign;
	private String colEditStyle;
	/**
	 * Chooses the branch in createCodes. It is matched without regard to case against "Code",
	 * "CodeTable" and "JBO"; any other value, null included, yields an empty array.
	 */
	private String colEditSourceType;
	/**
	 * Read by createCodes in the form its source type expects: a name for CodeManager, a comma
	 * list, or four comma-separated parts for a JBO query.
	 */
	private String colEditSource;
	private String colHtmlStyle;
	/**
	 * Primitive, so it reads 0 when never set; the booleans below likewise read false.
	 */
	private int colLimit;
	private boolean colVisible;
	private boolean colReadonly;
	private boolean colRequired;
	private boolean colSortable;
	private boolean filter;
	private int colSpan;
	private boolean audit;
	private String colTips;
	private String colDefaultValue;
	private String groupId;
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	private String colInnerBtEvent;
	private String colOuterBtEvent;
	private String colIndex;
	
	public String getColDefaultValue() {
		return colDefaultValue;
	}
	public void setColDefaultValue(String colDefaultValue) {
		this.colDefaultValue = colDefaultValue;
	}
	
	public String getColInnerBtEvent() {
		return colInnerBtEvent;
	}
	public void setColInnerBtEvent(String colInnerBtEvent) {
		this.colInnerBtEvent = colInnerBtEvent;
	}
	public String getColOuterBtEvent() {
		return colOuterBtEvent;
	}
	public void setColOuterBtEvent(String colOuterBtEvent) {
		this.colOuterBtEvent = colOuterBtEvent;
	}
	public String getColIndex() {
		return colIndex;
	}
	public void setColIndex(String colIndex) {
		this.colIndex = colIndex;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getColActualName() {
		return colActualName;
	}
	public void setColActualName(String colActualName) {
		this.colActualName = colActualName;
	}
	public String getColName() {
		return colName;
	}
	public void setColName(String colName) {
		this.colName = colName;
	}
	public String getDono() {
		return dono;
	}
	public void setDono(String dono) {
		this.dono = dono;
	}
	public String getColHeader() {
		return colHeader;
	}
	public void setColHeader(String colHeader) {
		this.colHeader = colHeader;
	}
	public String getSortNo() {
		return sortNo;
	}
	public void setSortNo(String sortNo) {
		this.sortNo = sortNo;
	}
	public String getColType() {
		return colType;
	}
	public void setColType(String colType) {
		this.colType = colType;
	}
	public String getColUnit() {
		return colUnit;
	}
	public void setColUnit(String colUnit) {
		this.colUnit = colUnit;
	}
	
	public String getColEditStyle() {
		return colEditStyle;
	}
	public void setColEditStyle(String colEditStyle) {
		this.colEditStyle = colEditStyle;
	}
	public String getColColumnType() {
		return colColumnType;
	}
	public void setColColumnType(String colColumnType) {
		this.colColumnType = colColumnType;
	}
	public String getColCheckFormat() {
		return colCheckFormat;
	}
	public void setColCheckFormat(String colCheckFormat) {
		this.colCheckFormat = colCheckFormat;
	}
	public String getColAlign() {
		return colAlign;
	}
	public void setColAlign(String colAlign) {
		this.colAlign = colAlign;
	}
	public String getColEditSourceType() {
		return colEditSourceType;
	}
	public void setColEditSourceType(String colEditSourceType) {
		this.colEditSourceType = colEditSourceType;
	}
	public String getColEditSource() {
		return colEditSource;
	}
	public void setColEditSource(String colEditSource) {
		this.colEditSource = colEditSource;
	}
	public String getColHtmlStyle() {
		return colHtmlStyle;
	}
	public void setColHtmlStyle(String colHtmlStyle) {
		this.colHtmlStyle = colHtmlStyle;
	}
	public int getColLimit() {
		return colLimit;
	}
	public void setColLimit(int colLimit) {
		this.colLimit = colLimit;
	}
	public boolean isColVisible() {
		return colVisible;
	}
	public void setColVisible(boolean colVisible) {
		this.colVisible = colVisible;
	}
	public boolean isColReadonly() {
		return colReadonly;
	}
	public void setColReadonly(boolean colReadonly) {
		this.colReadonly = colReadonly;
	}
	public boolean isColRequired() {
		return colRequired;
	}
	public void setColRequired(boolean colRequired) {
		this.colRequired = colRequired;
	}
	public boolean isColSortable() {
		return colSortable;
	}
	public void setColSortable(boolean colSortable) {
		this.colSortable = colSortable;
	}
	public boolean isFilter() {
		return filter;
	}
	public void setFilter(boolean filter) {
		this.filter = filter;
	}
	public int getColSpan() {
		return colSpan;
	}
	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}
	public boolean isAudit() {
		return audit;
	}
	public void setAudit(boolean audit) {
		this.audit = audit;
	}
	public String getColTips() {
		return colTips;
	}
	public void setColTips(String colTips) {
		this.colTips = colTips;
	}

	/**
	 * Returns option values for this column from the source named by colEditSourceType. An
	 * unmatched type, a JBO source without exactly four parts, or a null query result all fall
	 * through to an empty array, never null.
	 */
	public String[] createCodes() throws Exception {
		if("Code".equalsIgnoreCase(this.colEditSourceType)) {
			return CodeManager.getItemArray(this.colEditSource);
		}else if("CodeTable".equalsIgnoreCase(this.colEditSourceType)) {
			// Splits on every comma with no trimming, so "1,2,3" gives three entries and "1, 2"
			// gives "1" and " 2".
			return this.colEditSource.split(",");
		}
		else if("JBO".equalsIgnoreCase(this.colEditSourceType)) {
			// Expects the name passed to JBOFactory.getBizObjectManager, two attribute names and a
			// where clause; for example "jbo.a.B,id,name,status='1'" gives four parts. A where
			// clause that contains a comma splits into more parts, fails the length check and
			// returns an empty array.
			String[] parts = this.colEditSource.split(",");
			if(parts.length==4) {
				BizObjectManager manager = JBOFactory.getBizObjectManager(parts[0]);
				// With the example above this builds "select id,name from o where status='1'",
				// inserting the parts as written.
				BizObjectQuery query = manager.createQuery("select "+parts[1]+","+parts[2]+" from o where "+parts[3]);
				List<BizObject> list = query.getResultList(false);
				if(list!=null) {
					// Each row fills two slots, first the parts[1] value and then the parts[2] value.
					// For example, 3 rows give 6 entries at indexes 0/1, 2/3 and 4/5.
					String[] result = new String[list.size()*2];
					for (int i = 0; i < list.size(); i++) {
						result[i*2] = list.get(i).getAttribute(parts[1]).getString();
						result[i*2+1] = list.get(i).getAttribute(parts[2]).getString();
					}
					return result;
				}
			}
		}
		// Reached by every case that does not return earlier, so callers get a zero-length array
		// rather than null.
		return new String[0];
	}
}
