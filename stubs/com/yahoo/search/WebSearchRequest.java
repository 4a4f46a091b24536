/*
 * Stand-in for com.yahoo.search.WebSearchRequest of the Yahoo Search web services SDK, which no
 * registry serves: the query, the position of the first result and the number of results asked.
 */
package com.yahoo.search;

import java.math.BigInteger;

public class WebSearchRequest
{
    private String query;
    private BigInteger start = BigInteger.ONE;
    private int results = 10;

    public WebSearchRequest(String query)
    {
        this.query = query;
    }

    public void setStart(BigInteger start)
    {
        this.start = start;
    }

    public void setResults(int results)
    {
        this.results = results;
    }

    String getQuery()
    {
        return query;
    }

    BigInteger getStart()
    {
        return start;
    }

    int getResults()
    {
        return results;
    }
}
