/*
 * Stand-in for com.yahoo.search.SearchException of the Yahoo Search web services SDK, which no
 * registry serves: the search service answered with an error message (a bad application id, say).
 */
package com.yahoo.search;

public class SearchException extends Exception
{
    public SearchException(String message)
    {
        super(message);
    }
}
