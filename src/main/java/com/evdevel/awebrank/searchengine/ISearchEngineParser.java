package com.evdevel.awebrank.searchengine;

import java.util.ArrayList;

/**
 * Reads a result page: its result URLs, the link to the next page and whether it is the last.
 */
public interface ISearchEngineParser {

	public boolean ExtractURLsFromPage(String aSrc, ArrayList aURLList, String aSE) throws Exception;

	public void GetURLsFromPage(String aSrc, ArrayList aURLList, String aSE) throws Exception;

	public String GetNext(String aSrc, String aSE) throws Exception;

	public boolean IsLastPage(int aURLSize, String aNextPage, String aSE, boolean aSponsored)
			throws Exception;
}
