package com.evdevel.awebrank.searchengine;

import java.util.HashMap;

/**
 * An engine queried by POST: the parameters of the last query URL, or null for GET.
 */
public interface ISearchEnginePost {

	public HashMap GetPostParameters();
}
