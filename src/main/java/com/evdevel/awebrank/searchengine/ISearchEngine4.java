package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * An engine whose sub engines also stand with a search option (in the country, in the language),
 * registered by Init. The methods ending in 1 take such a name.
 */
public interface ISearchEngine4 {

	public void Init();

	public URL GetQueryURL1(Query aQuery, int aPage, String aSE) throws MalformedURLException,
			UnsupportedEncodingException;

	public URL GetQueryURLForPageN(Query aQuery, int aPage, String aSE, int aCountryLanguageOption)
			throws MalformedURLException, UnsupportedEncodingException;

	public URL GetQueryURLForPageN1(Query aQuery, int aPage, String aSE) throws MalformedURLException,
			UnsupportedEncodingException;

	public String GetNext1(String aSrc, String aSE) throws Exception;

	public String ExtractResultsFromPage1(String aSrc, String aSE) throws Exception;

	public void GetURLsFromPage1(String aSrc, ArrayList aURLList, String aSE) throws Exception;
}
