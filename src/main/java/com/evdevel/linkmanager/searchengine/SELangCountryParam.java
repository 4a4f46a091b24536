/*
 * Holds the scope of a search: flags for limiting results by country and by language, plus the
 * chosen country and language strings. Both flags can be set at the same time. A plain web search
 * means neither flag is set.
 */
package com.evdevel.linkmanager.searchengine;

public class SELangCountryParam
{
    private boolean searchInCountry = false;

    private boolean searchInLanguage = false;

    private String searchCountry;

    private String searchLanguage;

    public void SetSearchInCoutry(boolean value)
    {
        this.searchInCountry = value;
    }

    public void SetSearchInLanguage(boolean value)
    {
        this.searchInLanguage = value;
    }

    /**
     * Clears only the two flags. The stored country and language strings stay as they are.
     */
    public void SetWebSearch()
    {
        searchInCountry = false;
        searchInLanguage = false;
    }

    public boolean GetSearchInCountry()
    {
        return searchInCountry;
    }

    public boolean GetSearchInLanguage()
    {
        return searchInLanguage;
    }

    /**
     * True only when both flags are false. It is derived from the flags, not stored separately.
     */
    public boolean GetWebSearch()
    {
        return searchInCountry == false && searchInLanguage == false;
    }

    public void SetSearchCountry(String country)
    {
        this.searchCountry = country;
    }

    public String GetSearchCountry()
    {
        return this.searchCountry;
    }

    public void SetSearchLang(String lang)
    {
        this.searchLanguage = lang;
    }

    public String GetSearchLanguage()
    {
        return this.searchLanguage;
    }
}
