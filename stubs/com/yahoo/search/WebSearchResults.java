/*
 * Stand-in for com.yahoo.search.WebSearchResults of the Yahoo Search web services SDK, which no
 * registry serves: one page of web search results read from the XML ResultSet of the answer.
 */
package com.yahoo.search;

import java.math.BigInteger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebSearchResults
{
    private BigInteger totalResultsAvailable;
    private WebSearchResult[] results;

    WebSearchResults(Element resultSet)
    {
        String total = resultSet.getAttribute("totalResultsAvailable");
        totalResultsAvailable = new BigInteger(total.length() == 0 ? "0" : total.trim());
        java.util.ArrayList list = new java.util.ArrayList();
        for (Node n = resultSet.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && ((Element) n).getTagName().equals("Result"))
                list.add(new WebSearchResult((Element) n));
        }
        results = (WebSearchResult[]) list.toArray(new WebSearchResult[list.size()]);
    }

    public BigInteger getTotalResultsAvailable()
    {
        return totalResultsAvailable;
    }

    public WebSearchResult[] listResults()
    {
        return results;
    }
}
