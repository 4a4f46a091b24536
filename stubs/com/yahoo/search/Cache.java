/*
 * Stand-in for com.yahoo.search.Cache of the Yahoo Search web services SDK, which no registry
 * serves: the cached copy of a result, of which the size is read.
 */
package com.yahoo.search;

public class Cache
{
    private String size;

    Cache(String size)
    {
        this.size = size;
    }

    public String getSize()
    {
        return size;
    }
}
