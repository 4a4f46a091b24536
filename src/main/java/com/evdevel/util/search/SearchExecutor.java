package com.evdevel.util.search;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;

import com.evdevel.util.ProxySettings;
import com.yahoo.rest.RestException;
import com.yahoo.search.SearchClient;
import com.yahoo.search.SearchException;
import com.yahoo.search.WebSearchResults;

/**
 * Runs Yahoo web searches with an application key, through the proxy settings.
 */
public class SearchExecutor
{
	private String apiKey;
	private final ProxySettings proxy;

	public SearchExecutor(String apiKey, ProxySettings proxy)
	{
		this.apiKey = apiKey;
		this.proxy = proxy;
	}

	public void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
	}

	/** One page of results; the caller repeats a failed search up to its own number of tries. */
	public WebSearchResults search(HttpClient client, SearchQuery query, int tries) throws IOException, SearchException, RestException
	{
		if (proxy != null)
			proxy.authenticate(client, null);
		return new SearchClient(apiKey == null ? "" : apiKey, client).webSearch(query);
	}
}
