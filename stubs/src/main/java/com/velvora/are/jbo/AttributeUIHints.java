/*
 * Stand-in for the vendor runtime's UI hints of a business object attribute. Table metadata
 * gives only whether a value is required (the column is NOT NULL); it holds no code table,
 * validator, value character or bounds, so those are null / 0.
 */
package com.velvora.are.jbo;

public class AttributeUIHints {

	private final boolean required;

	public AttributeUIHints(boolean required) {
		this.required = required;
	}

	public boolean isRequired() {
		return required;
	}

	public String getCodeTable() {
		return null;
	}

	public String getValidator() {
		return null;
	}

	public int getValueCharacter() {
		return 0;
	}

	public Object[] getBoundValues() {
		return null;
	}
}
