package com.evdevel.awebrank.searchengine;

/**
 * The properties of a sub engine: category, languages, countries and whether it can restrict a
 * search to its country or to its language.
 */
public interface ISearchEngine2 {

	public String GetCategory(String aSE);

	public String[] GetLanguage(String aSE);

	public String[] GetCountry(String aSE);

	public boolean GetSearchInCountry(String aSE);

	public boolean GetSearchInLanguage(String aSE);
}
