package com.evdevel.linkmanager.searchengine;

/**
 * A search engine that asks for its own user agent.
 */
public interface IUserAgent
{
    /**
     * @return the user agent sent with the engine's requests
     */
    public String GetUserAgent();
}
