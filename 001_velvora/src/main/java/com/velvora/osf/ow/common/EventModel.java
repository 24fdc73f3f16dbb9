/*
 * Holds four strings describing an event on one column (column name, event type, function and
 * parameters) through plain getters and setters with no checks, so each field stays null until it
 * is set.
 */
package com.velvora.osf.ow.common;

public class EventModel {
    private String colName;
    private String eventType;
    private String eventFun;
    private String eventParams;

	public String getColName() {
		return colName;
	}
	public void setColName(String colName) {
		this.colName = colName;
	}
	public String getEventType() {
		return eventType;
	}
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	public String getEventFun() {
		return eventFun;
	}
	public void setEventFun(String eventFun) {
		this.eventFun = eventFun;
	}
	public String getEventParams() {
		return eventParams;
	}
	public void setEventParams(String eventParams) {
		this.eventParams = eventParams;
	}
}
