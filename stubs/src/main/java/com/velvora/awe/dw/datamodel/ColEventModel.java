/*
 * Stand-in for the vendor runtime's object-window column event model: one DATAOBJECT_COL_EVENT
 * row (a script run on an event of a column), by column name ignoring case.
 */
package com.velvora.awe.dw.datamodel;

import java.util.Map;

public class ColEventModel extends Row {

	public ColEventModel(Map<String, String> values) {
		super(values);
	}

	public String getColName() {
		return get("COLNAME");
	}

	public String getEvent() {
		return get("EVENT");
	}

	public String getScript() {
		return get("SCRIPT");
	}

	public String getEventParams() {
		return get("EVENTPARAMS");
	}
}
