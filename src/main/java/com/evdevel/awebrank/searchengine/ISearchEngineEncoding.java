package com.evdevel.awebrank.searchengine;

/**
 * An engine whose sub engines answer in different encodings.
 */
public interface ISearchEngineEncoding {

	public String GetEncoding(String aSE);
}
