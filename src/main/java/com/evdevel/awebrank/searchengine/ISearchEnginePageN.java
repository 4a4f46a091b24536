package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An engine that can be asked for its n-th result page directly.
 */
public interface ISearchEnginePageN {

	public URL GetQueryURLForPageN(Query aQuery, int aPage, String aSE) throws MalformedURLException,
			UnsupportedEncodingException;

	public int GetPageAproximationForPosition(int aPosition);
}
