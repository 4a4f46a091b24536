package com.evdevel.linkmanager.ui;

/**
 * Holds one key and one value of any type; both are fixed by the constructor and neither is
 * checked for null.
 */
public class NamedValue {
	private String key;
	private Object value;

	public NamedValue(String key, Object value) {
		super();
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}



}
