package com.evdevel.awebrank.searchengine;

/**
 * An engine that wants its own user agent for a sub engine.
 */
public interface IUserAgent {

	public String GetUserAgent(String aSE);
}
