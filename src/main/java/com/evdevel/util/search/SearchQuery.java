package com.evdevel.util.search;

import com.yahoo.search.WebSearchRequest;

/**
 * A Yahoo web search for a query, ten results a page.
 */
public class SearchQuery extends WebSearchRequest
{
	public SearchQuery(String query)
	{
		super(query);
		setResults(10);
	}
}
