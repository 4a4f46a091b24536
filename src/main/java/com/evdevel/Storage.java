package com.evdevel;

/**
 * Settings kept by key: read with a default, written as text.
 */
public interface Storage {
	String get(String key, String def);

	void put(String key, String value);
}
