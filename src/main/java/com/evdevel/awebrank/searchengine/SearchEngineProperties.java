package com.evdevel.awebrank.searchengine;

/**
 * The properties of a sub engine: its countries and languages, its category (SearchEngine.kGen,
 * kPpp, kBlog, "dir") and whether a search can be restricted to its country or to its language.
 */
public class SearchEngineProperties {

	private String[] mCountry;
	private String[] mLanguage;
	private String mCategory;
	private boolean mSearchInCountry;
	private boolean mSearchInLanguage;

	public SearchEngineProperties(String[] aCountry, String[] aLanguage, String aCategory,
			boolean aSearchInCountry, boolean aSearchInLanguage) {
		mCountry = aCountry;
		mLanguage = aLanguage;
		mCategory = aCategory;
		mSearchInCountry = aSearchInCountry;
		mSearchInLanguage = aSearchInLanguage;
	}

	public String[] getCountry() {
		return mCountry;
	}

	public String[] getLanguage() {
		return mLanguage;
	}

	public String getCategory() {
		return mCategory;
	}

	public boolean isSearchInCountry() {
		return mSearchInCountry;
	}

	public boolean isSearchInLanguage() {
		return mSearchInLanguage;
	}
}
