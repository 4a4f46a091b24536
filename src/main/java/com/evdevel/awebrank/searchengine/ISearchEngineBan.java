package com.evdevel.awebrank.searchengine;

/**
 * An engine that can tell when it refuses further queries.
 */
public interface ISearchEngineBan {

	public boolean IsBanned(int aResult);

	public boolean IsBanned(String aSrc);
}
