/*
 * Stand-in for the vendor runtime's client message application head: paging and serial-number
 * bean properties named like the JSON "appHead" keys, summary fields, and extension fields (any
 * other head key, such as filterFields and orderFields) in a JsonObject.
 */
package com.velvora.are.bm;

import java.util.ArrayList;
import java.util.List;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.json.JsonObject;

public class AppHead {

	private String requestSerialNo;
	private String responseSerialno;
	private int serviceType;
	private String reversalSerialNo;
	private int detailLevel;
	private int summaryFlag;
	private int countFlag;
	private int firstRow;
	private int maxRows;
	private int totalRows;
	private int returnRows;
	private final List<DataElement> summaryFields = new ArrayList<DataElement>();
	private final JsonObject exFields = new JsonObject();

	public String getRequestSerialNo() {
		return requestSerialNo;
	}

	public void setRequestSerialNo(String requestSerialNo) {
		this.requestSerialNo = requestSerialNo;
	}

	public String getResponseSerialno() {
		return responseSerialno;
	}

	public void setResponseSerialno(String responseSerialno) {
		this.responseSerialno = responseSerialno;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public String getReversalSerialNo() {
		return reversalSerialNo;
	}

	public void setReversalSerialNo(String reversalSerialNo) {
		this.reversalSerialNo = reversalSerialNo;
	}

	public int getDetailLevel() {
		return detailLevel;
	}

	public void setDetailLevel(int detailLevel) {
		this.detailLevel = detailLevel;
	}

	public int getSummaryFlag() {
		return summaryFlag;
	}

	public void setSummaryFlag(int summaryFlag) {
		this.summaryFlag = summaryFlag;
	}

	public int getCountFlag() {
		return countFlag;
	}

	public void setCountFlag(int countFlag) {
		this.countFlag = countFlag;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public void setFirstRow(int firstRow) {
		this.firstRow = firstRow;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public int getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	public int getReturnRows() {
		return returnRows;
	}

	public void setReturnRows(int returnRows) {
		this.returnRows = returnRows;
	}

	/** The summary fields (name and value), a live list (never null). */
	public List<DataElement> getSummaryFields() {
		return summaryFields;
	}

	/** The head's other fields (never null). */
	public JsonObject getExFields() {
		return exFields;
	}
}
