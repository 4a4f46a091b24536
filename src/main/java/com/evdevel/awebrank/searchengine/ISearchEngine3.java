package com.evdevel.awebrank.searchengine;

/**
 * An engine whose result pages can hold a chosen number of results.
 */
public interface ISearchEngine3 {

	/**
	 * The numbers of results per page that the sub engine offers, smallest first.
	 */
	public int[] GetPageOptions(String aSE);
}
