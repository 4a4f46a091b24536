/*
 * Holds the search phrase unchanged; GetQueryURL URL-encodes what GetName returns.
 */
package com.evdevel.awebrank.searchengine;

/**
 * The phrase searched for.
 */
public class Query {

	private String mName;

	public Query(String aName) {
		mName = aName;
	}

	public String GetName() {
		return mName;
	}
}
