package com.evdevel.linkmanager.searchengine;

/**
 * A search engine that tells whether its pages may set cookies.
 */
public interface ICookieProvider
{
    /**
     * @return true if cookies are accepted for the page
     */
    public boolean AllowCookies(String url);
}
