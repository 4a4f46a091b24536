package com.evdevel.linkmanager.searchengine;

import java.util.ArrayList;

/**
 * A search engine that can restrict a keyword search to a language or a country. The
 * SELangCountryParam of the search is held in the query parameter map under LANG_SEARCH.
 */
public interface ISearchInLangCountry
{
    /**
     * Key of the SELangCountryParam in the query parameter map.
     */
    public static final Integer LANG_SEARCH = new Integer(-1);

    /**
     * @return the iso codes of the languages the engine can search in
     */
    public ArrayList GetLanguages();

    /**
     * @return the iso codes of the countries the engine can search in
     */
    public ArrayList GetCountries();

    public String GetDisplayLanguageString(String language);

    public String GetDisplayCountryString(String country);
}
