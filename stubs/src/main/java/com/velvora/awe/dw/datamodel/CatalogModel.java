/*
 * Stand-in for the vendor runtime's object-window catalog model: one DATAOBJECT_CATALOG row (by
 * column name, ignoring case) with its library columns, groups and column events.
 */
package com.velvora.awe.dw.datamodel;

import java.util.List;
import java.util.Map;

public class CatalogModel extends Row {

	private final List<LibraryModel> libraries;
	private final List<GroupModel> groups;
	private final List<ColEventModel> events;

	public CatalogModel(Map<String, String> values, List<LibraryModel> libraries, List<GroupModel> groups,
			List<ColEventModel> events) {
		super(values);
		this.libraries = libraries;
		this.groups = groups;
		this.events = events;
	}

	public String getDoNo() {
		return get("DONO");
	}

	public String getDoName() {
		return get("DONAME");
	}

	public String getDoDescribe() {
		return get("DODESCRIBE");
	}

	public String getDoType() {
		return get("DOTYPE");
	}

	public String getDoClass() {
		return get("DOCLASS");
	}

	public String getBusinessProcess() {
		return get("BUSINESSPROCESS");
	}

	public String getJboClass() {
		return get("JBOCLASS");
	}

	public String getJboFrom() {
		return get("JBOFROM");
	}

	public String getJboWhere() {
		return get("JBOWHERE");
	}

	public String getJboGroup() {
		return get("JBOGROUP");
	}

	public String getJboOrder() {
		return get("JBOORDER");
	}

	public List<LibraryModel> getLibraries() {
		return libraries;
	}

	public List<GroupModel> getGroups() {
		return groups;
	}

	public List<ColEventModel> getEvents() {
		return events;
	}
}
