package com.velvora.osf.message;

/**
 * One sort order of a query (application head orderFields): a field name and whether it sorts
 * ascending.
 */
public class OrderField {

	private String name;
	private boolean asc;

	public OrderField(String name, boolean asc) {
		this.name = name;
		this.asc = asc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAsc() {
		return asc;
	}
}
