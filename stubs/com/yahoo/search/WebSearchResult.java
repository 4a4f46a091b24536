/*
 * Stand-in for com.yahoo.search.WebSearchResult of the Yahoo Search web services SDK, which no
 * registry serves: one Result of the XML answer, its Url and its Cache.
 */
package com.yahoo.search;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebSearchResult
{
    private String url;
    private Cache cache;

    WebSearchResult(Element result)
    {
        url = childText(result, "Url");
        NodeList caches = result.getElementsByTagName("Cache");
        if (caches.getLength() > 0)
            cache = new Cache(childText((Element) caches.item(0), "Size"));
    }

    /** the text of the first direct child element of that name, or null */
    static String childText(Element parent, String name)
    {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && ((Element) n).getTagName().equals(name))
                return n.getTextContent().trim();
        }
        return null;
    }

    public String getUrl()
    {
        return url;
    }

    public Cache getCache()
    {
        return cache;
    }
}
