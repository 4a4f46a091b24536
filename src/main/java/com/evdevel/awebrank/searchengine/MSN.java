/*
 * Adapts a family of regional and sponsored web-search front ends to the shared SearchEngine
 * framework, with each sub-engine identified by a string key whose icon, country, language and
 * category are registered in the constructor, directly or through AddSubSearchEngine. A search
 * first builds a URL from the key's base host, a per-key path and query string, a result count and
 * a market parameter. Later pages reuse the next-page link that ExtractURLsFromPage scrapes into
 * mNextPageURL, so extracting page N must come before requesting page N+1. Parsing picks regular
 * expressions per key to pull result URLs, the next link and the total hit count out of raw HTML,
 * and the compiled patterns live in static fields shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * One instance serves every key: most methods take the key as a parameter instead of holding a
 * current engine. The exception is the paging state in the inherited mNextPageURL, which is
 * overwritten on each extracted page.
 */
public class MSN extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
		ISearchEnginePageN, ISearchEngineParser, ISearchEngine3, ISubmitter, ISearchEngine4, ISearchEngineBan
{
	/**
	 * Ten results per page. This is the base of the first-result offset in GetQueryURLForPageN and
	 * of GetPageAproximationForPosition, and the first entry of mPageOptions.
	 */
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * GetDisplayName1 takes the short title from this text: with its current value it keeps the
	 * text before the first space.
	 */
	private static final String kName = "MSN Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/msn.gif";

	/**
	 * Maps a country code to the pattern that captures the total hit count. It is static and
	 * rebuilt by every constructor call through InitHashRegEx, so all instances share the table
	 * built last.
	 */
	private static Hashtable mRegExResults;

	private HashMap mCountryURLHash = new HashMap();
	/**
	 * Maps a sponsored key to a regular-expression fragment for the localized heading above its
	 * sponsored list. GetURLsFromPage falls back to the English heading when a key has no entry.
	 */
	private HashMap mSponsoredHash = new HashMap();

	public MSN()
	{
		super();

		// Builds the static count-pattern table. The patterns it stores are compiled lazily on
		// this first call and then reused.
		InitHashRegEx();

		// Every key put into mImagePaths becomes a sub-engine through GetSubSearchEngineList and
		// gets its icon through GetImage. A key that has properties but no entry here never shows
		// up in that list.
		mImagePaths.put("MSN", kImagePath);
		mImagePaths.put("MSN.Arabic", kImagePath);
		mImagePaths.put("MSN.beta", kImagePath);

		mImagePaths.put("search.msn.at", "com/evdevel/awebrank/searchengine/at.gif");
		mImagePaths.put("search.fr.msn.be", "com/evdevel/awebrank/searchengine/be.gif");
		mImagePaths.put("search.msn.be", "com/evdevel/awebrank/searchengine/be.gif");
		mImagePaths.put("search.msn.de", "com/evdevel/awebrank/searchengine/de.gif");
		mImagePaths.put("search.fr.msn.ch", "com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put("search.msn.ch", "com/evdevel/awebrank/searchengine/ch.gif");
		mImagePaths.put("search.msn.co.il", "com/evdevel/awebrank/searchengine/il.gif");
		mImagePaths.put("search.msn.com.br", "com/evdevel/awebrank/searchengine/br.gif");
		mImagePaths.put("search.msn.nl", "com/evdevel/awebrank/searchengine/nl.gif");
		mImagePaths.put("search.msn.no", "com/evdevel/awebrank/searchengine/no.gif");
		mImagePaths.put("search.msn.co.uk", "com/evdevel/awebrank/searchengine/uk.gif");
		mImagePaths.put("fr.ca.search.msn.com", "com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("ca.search.msn.com", "com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("search.t1msn.com.mx", "com/evdevel/awebrank/searchengine/mx.gif");
		mImagePaths.put("MSN.sponsored.mx", "com/evdevel/awebrank/searchengine/mx.gif");
		mImagePaths.put("search.latam.yupimsn.com", "com/evdevel/awebrank/searchengine/msn.gif");
		mImagePaths.put("search.msn.co.in", "com/evdevel/awebrank/searchengine/in.gif");
		mImagePaths.put("search.msn.it", "com/evdevel/awebrank/searchengine/it.gif");
		mImagePaths.put("search.msn.se", "com/evdevel/awebrank/searchengine/se.gif");
		mImagePaths.put("search.msn.fr", "com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put("search.msn.fi", "com/evdevel/awebrank/searchengine/fi.gif");
		mImagePaths.put("search.msn.es", "com/evdevel/awebrank/searchengine/es.gif");
		mImagePaths.put("search.msn.dk", "com/evdevel/awebrank/searchengine/dk.gif");
		mImagePaths.put("search.xtramsn.co.nz", "com/evdevel/awebrank/searchengine/nz.gif");
		mImagePaths.put("search.ninemsn.com.au", "com/evdevel/awebrank/searchengine/au.gif");
		mImagePaths.put("search.msn.co.za", "com/evdevel/awebrank/searchengine/za.gif");
		mImagePaths.put("search.msn.com.tw", "com/evdevel/awebrank/searchengine/tw.gif");
		mImagePaths.put("search.msn.com.sg", "com/evdevel/awebrank/searchengine/sg.gif");
		mImagePaths.put("search.msn.com.my", "com/evdevel/awebrank/searchengine/my.gif");
		mImagePaths.put("search.msn.co.kr", "com/evdevel/awebrank/searchengine/cr.gif");
		mImagePaths.put("search.msn.co.jp", "com/evdevel/awebrank/searchengine/jp.gif");
		mImagePaths.put("search.msn.com.hk", "com/evdevel/awebrank/searchengine/hk.gif");

		mImagePaths.put("MSN.ie", "com/evdevel/awebrank/searchengine/ie.gif");
		mImagePaths.put("MSN.beta.uk", "com/evdevel/awebrank/searchengine/uk.gif");
		mImagePaths.put("MSN.beta.it", "com/evdevel/awebrank/searchengine/it.gif");

		mImagePaths.put("MSN.sponsored", "com/evdevel/awebrank/searchengine/msn.gif");
		mImagePaths.put("MSN.sponsored.de", "com/evdevel/awebrank/searchengine/de.gif");
		mImagePaths.put("MSN.sponsored.fr", "com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put("MSN.sponsored.uk", "com/evdevel/awebrank/searchengine/uk.gif");
		mImagePaths.put("MSN.sponsored.it", "com/evdevel/awebrank/searchengine/it.gif");
		mImagePaths.put("MSN.sponsored.at", "com/evdevel/awebrank/searchengine/at.gif");
		mImagePaths.put("MSN.sponsored.au", "com/evdevel/awebrank/searchengine/au.gif");
		mImagePaths.put("MSN.sponsored.es", "com/evdevel/awebrank/searchengine/es.gif");
		mImagePaths.put("MSN.sponsored.mx", "com/evdevel/awebrank/searchengine/mx.gif");

		mImagePaths.put("Live.com", "com/evdevel/awebrank/searchengine/msn.gif");
		mImagePaths.put("Live.fr", "com/evdevel/awebrank/searchengine/fr.gif");

		mImagePaths.put("search.msn.com.cn", "com/evdevel/awebrank/searchengine/cn.gif");

		// SearchEngineProperties take the country array, the language array, a category ("gen" on
		// ordinary keys, "ppp" on sponsored ones) and two flags read back by GetSearchInCountry
		// and GetSearchInLanguage. GetDisplayName and the mkt parameter read only element 0 of
		// each array.
		String[] language = { "en" };
		String[] country = { "us" };
		mProperties.put("MSN", new SearchEngineProperties(country, language, "gen", false, false));
		language = new String[] { "de" };
		country = new String[] { "at" };
		mProperties.put("search.msn.at", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "fr" };
		country = new String[] { "be" };
		mProperties.put("search.fr.msn.be", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "nl" };
		country = new String[] { "be" };
		mProperties.put("search.msn.be", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "de" };
		country = new String[] { "de" };
		mProperties.put("search.msn.de", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "fr" };
		country = new String[] { "ch" };
		mProperties.put("search.fr.msn.ch", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "de" };
		country = new String[] { "ch" };
		mProperties.put("search.msn.ch", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "iw" };
		country = new String[] { "il" };
		mProperties.put("search.msn.co.il", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "pt" };
		country = new String[] { "br" };
		mProperties.put("search.msn.com.br", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "nl" };
		country = new String[] { "nl" };
		mProperties.put("search.msn.nl", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "no" };
		country = new String[] { "no" };
		mProperties.put("search.msn.no", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "en" };
		country = new String[] { "uk" };
		// The uk key sets both flags. In GetQueryURL it also gets its own path, and its market
		// suffix is "-gb" instead of "-uk".
		mProperties.put("search.msn.co.uk", new SearchEngineProperties(country, language, "gen", true, true));

		country = new String[] { "ca" };
		// The inline assignment switches language to fr only for this call. The next block
		// reassigns both arrays, so nothing later depends on it.
		mProperties.put("fr.ca.search.msn.com", new SearchEngineProperties(country, language = new String[] { "fr" }, "gen", true,
				true));

		language = new String[] { "en" };
		country = new String[] { "ca" };
		mProperties.put("ca.search.msn.com", new SearchEngineProperties(country, language, "gen", true, false));

		language = new String[] { "es" };
		country = new String[] { "mx" };
		mProperties.put("search.t1msn.com.mx", new SearchEngineProperties(country, language, "gen", false, false));
		// The sponsored mx key reuses the very same country and language arrays as the general mx
		// key and differs only in category.
		mProperties.put("MSN.sponsored.mx", new SearchEngineProperties(country, language, "ppp", false, false));

		language = new String[] { "es" };
		country = new String[] { "latam" };
		mProperties.put("search.latam.yupimsn.com", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "en" };
		country = new String[] { "in" };
		mProperties.put("search.msn.co.in", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "en" };
		country = new String[] { "in" };
		mProperties.put("search.msn.co.in", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "it" };
		country = new String[] { "it" };
		mProperties.put("search.msn.it", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "sv" };
		country = new String[] { "se" };
		mProperties.put("search.msn.se", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "fr" };
		// The language array is passed as both country and language, so this key's country reads
		// fr. That value drives its mkt parameter and its count-pattern lookup.
		mProperties.put("search.msn.fr", new SearchEngineProperties(language, language, "gen", false, false));

		language = new String[] { "fi" };
		country = new String[] { "fi" };
		mProperties.put("search.msn.fi", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "es" };
		country = new String[] { "es" };
		mProperties.put("search.msn.es", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "da" };
		country = new String[] { "dk" };
		mProperties.put("search.msn.dk", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "en" };
		country = new String[] { "nz" };
		mProperties.put("search.xtramsn.co.nz", new SearchEngineProperties(country, language, "gen", true, false));

		language = new String[] { "en" };
		country = new String[] { "au" };
		mProperties.put("search.ninemsn.com.au", new SearchEngineProperties(country, language, "gen", true, false));

		language = new String[] { "en" };
		country = new String[] { "za" };
		mProperties.put("search.msn.co.za", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "zh" };
		country = new String[] { "tw" };
		mProperties.put("search.msn.com.tw", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "en" };
		country = new String[] { "sg" };
		mProperties.put("search.msn.com.sg", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "en" };
		country = new String[] { "my" };
		mProperties.put("search.msn.com.my", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "ko" };
		country = new String[] { "kr" };
		mProperties.put("search.msn.co.kr", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "ja" };
		country = new String[] { "jp" };
		mProperties.put("search.msn.co.jp", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "zh" };
		country = new String[] { "hk" };
		mProperties.put("search.msn.com.hk", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "en" };
		country = new String[] { "us" };
		mProperties.put("MSN.beta", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "en" };
		country = new String[] { "ie" };
		mProperties.put("MSN.ie", new SearchEngineProperties(country, language, "gen", true, false));

		language = new String[] { "en" };
		country = new String[] { "uk" };
		mProperties.put("MSN.beta.uk", new SearchEngineProperties(country, language, "gen", true, false));

		language = new String[] { "it" };
		country = new String[] { "it" };
		mProperties.put("MSN.beta.it", new SearchEngineProperties(country, language, "gen", true, false));

		language = new String[] { "en" };
		country = new String[] { "us" };
		// Sponsored keys use category ppp. GetURLsFromPage routes every key containing "sponsored"
		// to heading-based extraction. IsLastPage accepts an empty result list for keys starting
		// with MSN.sponsored.
		mProperties.put("MSN.sponsored", new SearchEngineProperties(country, language, "ppp", false, false));
		language = new String[] { "de" };
		country = new String[] { "de" };
		mProperties.put("MSN.sponsored.de", new SearchEngineProperties(country, language, "ppp", false, false));

		language = new String[] { "fr" };
		mProperties.put("MSN.sponsored.fr", new SearchEngineProperties(language, language, "ppp", false, false));

		language = new String[] { "en" };
		country = new String[] { "uk" };
		mProperties.put("MSN.sponsored.uk", new SearchEngineProperties(country, language, "ppp", false, false));

		language = new String[] { "it" };
		country = new String[] { "it" };
		mProperties.put("MSN.sponsored.it", new SearchEngineProperties(country, language, "ppp", false, false));

		language = new String[] { "de" };
		country = new String[] { "at" };
		mProperties.put("MSN.sponsored.at", new SearchEngineProperties(country, language, "ppp", false, false));

		language = new String[] { "en" };
		country = new String[] { "au" };
		mProperties.put("MSN.sponsored.au", new SearchEngineProperties(country, language, "ppp", false, false));

		language = new String[] { "es" };
		country = new String[] { "es" };
		mProperties.put("MSN.sponsored.es", new SearchEngineProperties(country, language, "ppp", false, false));

		language = new String[] { "ar" };
		country = new String[] { "us" };
		mProperties.put("MSN.Arabic", new SearchEngineProperties(country, language, "gen", false, false));

		language = new String[] { "en" };
		country = new String[] { "us" };
		mProperties.put("Live.com", new SearchEngineProperties(country, language, "gen", false, false));

		country = new String[] { "fr" };
		// The same array serves as country and language, so Live.fr reads fr for both and its
		// market parameter becomes fr-fr.
		mProperties.put("Live.fr", new SearchEngineProperties(country, country, "gen", true, true));

		// The language holds a full tag. For the cn key, GetQueryURL and GetNext append the
		// language alone, so the market parameter comes out as zh-CN.
		language = new String[] { "zh-CN" };
		country = new String[] { "cn" };
		mProperties.put("search.msn.com.cn", new SearchEngineProperties(country, language, "gen", false, false));

		// The remaining keys are registered through the base helper, which takes key, icon path,
		// language, country, two flags and category. The Live regional keys added here must stay
		// in step with the name checks in GetDisplayName1, GetQueryURL and InitMsnHash.
		AddSubSearchEngine("Live.com.sponsored", kImagePath, "en", "us", false, false, SearchEngine.kPpp);
		AddSubSearchEngine("Live.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", true, true, SearchEngine.kGen);
		AddSubSearchEngine("Live.es", "com/evdevel/awebrank/searchengine/es.gif", "es", "es", true, true, SearchEngine.kGen);
		AddSubSearchEngine("Live.it", "com/evdevel/awebrank/searchengine/it.gif", "it", "it", true, true, SearchEngine.kGen);
		AddSubSearchEngine("Live.nl", "com/evdevel/awebrank/searchengine/nl.gif", "nl", "nl", true, true, SearchEngine.kGen);
		AddSubSearchEngine("Live.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", true, false, SearchEngine.kGen);
		AddSubSearchEngine("Live.be", "com/evdevel/awebrank/searchengine/be.gif", "nl", "be", true, true, SearchEngine.kGen);
		AddSubSearchEngine("Live.jp", "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, true, SearchEngine.kGen);

		AddSubSearchEngine("Live.pt", "com/evdevel/awebrank/searchengine/pt.gif", "pt", "pt", true, true, SearchEngine.kGen);

		AddSubSearchEngine("Live.products", kImagePath, "en", "us", false, false, SearchEngine.kGen);

		AddSubSearchEngine("MSN.tr", "com/evdevel/awebrank/searchengine/tr.gif", "tr", "tr", true, true, SearchEngine.kGen);
		AddSubSearchEngine("MSN.cz", "com/evdevel/awebrank/searchengine/cz.gif", "cs", "cz", false, false, SearchEngine.kGen);
		AddSubSearchEngine("MSN.ru", "com/evdevel/awebrank/searchengine/ru.gif", "ru", "ru", true, true, SearchEngine.kGen);

		// Fills mCountryURLHash and mSponsoredHash last. Query building, next-page prefixing and
		// sponsored parsing all read them, so they must be populated before any URL is requested.
		InitMsnHash();
	}

	// ISearchEngine
	public void Init()
	{
		// Passes the completed image and property maps to the base helper. It must be called after
		// construction, once both maps hold every key.
		InitCountryLanguage(mImagePaths, mProperties);
	}

	public URL GetQueryURL1(Query query, int page, String SearchEngineName) throws MalformedURLException,
			UnsupportedEncodingException
	{
		// The base helper splits a combined name into the plain key and a country option. When it
		// returns null, the name is used as is with option 0. The page is passed through, so page
		// 0 builds a fresh URL and any other page reuses mNextPageURL.
		SearchEngine.SENameOption seCountryOptions = GetSearchEngineNameAndSearchOption(SearchEngineName);

		return GetQueryURL(query, page, seCountryOptions == null ? SearchEngineName : seCountryOptions.mSEName,
				seCountryOptions == null ? 0 : seCountryOptions.mOption, false);
	}

	public URL GetQueryURLForPageN1(Query query, int page, String SearchEngineName) throws MalformedURLException,
			UnsupportedEncodingException
	{
		SearchEngine.SENameOption seCountryOptions = GetSearchEngineNameAndSearchOption(SearchEngineName);

		// Same splitting as GetQueryURL1, but this takes the offset-based paging path, which never
		// reads mNextPageURL.
		return GetQueryURLForPageN(query, page, seCountryOptions == null ? SearchEngineName : seCountryOptions.mSEName,
				seCountryOptions == null ? 0 : seCountryOptions.mOption);
	}

	public String GetNext1(String page, String SearchEngineName) throws Exception
	{
		// Names are normalized through GetSearchEngineName before dispatch, as in the two methods
		// below, so the per-key checks see plain keys.
		return GetNext(page, GetSearchEngineName(SearchEngineName));
	}

	public String ExtractResultsFromPage1(String page, String SearchEngineName) throws Exception
	{
		return ExtractResultsFromPage(page, GetSearchEngineName(SearchEngineName));
	}

	public void GetURLsFromPage1(String page, ArrayList engineResultList, String SearchEngineName) throws Exception
	{
		GetURLsFromPage(page, engineResultList, GetSearchEngineName(SearchEngineName));
	}

	public String GetDisplayName(String seName)
	{
		String title = GetDisplayName1(seName);

		// Appends the key's first language and country to the title from GetDisplayName1.
		// GetLanguage reads the properties without a null check, so the key must be registered.
		return AddLanguageCountryToDisplayName(title, seName, GetLanguage(seName)[0], GetCountry(seName)[0]);
	}

	public String GetDisplayName1(String seName)
	{
		String title = seName;

		// Exact names are checked first, then regional prefixes. Each regional Live key builds its
		// title from the base helper with its own country; for example, Live.de uses country de.
		if (seName.equals("Live.com"))
			return "Live";

		if (seName.equals("Live.com.sponsored"))
			return "Live Sponsored Results";

		if (seName.startsWith("Live.fr"))
			return GetDisplayName("Live", GetCountry(seName)[0]);

		if (seName.startsWith("Live.de"))
			return GetDisplayName("Live", GetCountry(seName)[0]);

		if (seName.startsWith("Live.es"))
			return GetDisplayName("Live", GetCountry(seName)[0]);

		if (seName.startsWith("Live.it"))
			return GetDisplayName("Live", GetCountry(seName)[0]);

		if (seName.startsWith("Live.nl"))
			return GetDisplayName("Live", GetCountry(seName)[0]);

		if (seName.startsWith("Live.uk"))
			return GetDisplayName("Live", GetCountry(seName)[0]);

		if (seName.startsWith("Live.be"))
			return GetDisplayName("Live", GetCountry(seName)[0]);

		if (seName.startsWith("Live.jp"))
			return GetDisplayName("Live", GetCountry(seName)[0]);

		if (seName.startsWith("Live.pt"))
			return GetDisplayName("Live", GetCountry(seName)[0]);

		if (seName.equals("Live.products"))
			return "Live Products";

		if (seName.startsWith("MSN.tr"))
			return GetDisplayName("MSN", GetCountry(seName)[0]);

		if (seName.startsWith("search.xtramsn.co.nz"))
			return GetDisplayName("MSN", GetCountry(seName)[0]);

		// These two keys are titled with a language rather than a country, read from the shared
		// resource bundle under language.ar and language.cs.
		if (seName.startsWith("MSN.Arabic"))
		{
			ResourceBundle bundle = SearchEngine.GetResourceBundle();
			return "MSN " + bundle.getString("language.ar");
		}

		if (seName.startsWith("MSN.cz"))
		{
			ResourceBundle bundle = SearchEngine.GetResourceBundle();
			return "MSN " + bundle.getString("language.cs");
		}

		// One prefix check covers every sponsored MSN key, including the bare MSN.sponsored, whose
		// country is us.
		if (seName.startsWith("MSN.sponsored"))
			return GetDisplayName("MSN Sponsored Results", GetCountry(seName)[0]);

		// The bare beta key is matched with equals. The uk and it variants are matched by prefix
		// and titled with the bundle's country names.
		if (seName.equals("MSN.beta"))
			return "MSN Beta";
		if (seName.startsWith("MSN.beta.uk"))
		{
			ResourceBundle bundle = SearchEngine.GetResourceBundle();
			return "MSN Beta " + bundle.getString("country.uk");
		}
		if (seName.startsWith("MSN.beta.it"))
		{
			ResourceBundle bundle = SearchEngine.GetResourceBundle();
			return "MSN Beta " + bundle.getString("country.it");
		}

		String msnTitle = null;
		// Derives the short title from kName. "MSN Engines" gives "MSN", the text before the first
		// space; a leading space would instead keep everything after it.
		if (kName.startsWith(" "))
		{
			msnTitle = kName.substring(1);
		}
		else
		{
			msnTitle = kName.substring(0, kName.indexOf(" "));
		}

		// GetCountry returns null for an unregistered key, and country[0] is read below, so the
		// key must have properties here.
		String[] country = GetCountry(seName);
		// Only dotted keys get a country-specific title. The bare root key keeps its own name as
		// its title.
		if (seName.indexOf(".") != -1)
		{
			title = GetDisplayName(msnTitle, country[0]);
		}

		// Countries that have keys in two languages (ca, be, ch) get the localized language name
		// appended. For example, the French ca key gives the country title plus the bundle's
		// language.fr. The ca keys also get a fixed provider name in parentheses.
		if ((country[0].compareTo("ca") == 0) || (country[0].compareTo("be") == 0) || (country[0].compareTo("ch") == 0))
		{
			ResourceBundle bundle = SearchEngine.GetResourceBundle();
			title += " " + bundle.getString("language." + GetLanguage(seName)[0]);
			if (country[0].compareTo("ca") == 0)
			{
				title = title + " (" + "Sympatico" + ")";
			}
		}
		return title;
	}

	public String GetCategory(String seName)
	{
		// GetCategory, GetLanguage, GetSearchInCountry and GetSearchInLanguage dereference the
		// properties without a null check, so they need a registered key. GetCountry alone returns
		// null for an unknown key.
		SearchEngineProperties searchEngineProp = mProperties.get(seName);
		return searchEngineProp.getCategory();
	}

	public String[] GetLanguage(String seName)
	{
		SearchEngineProperties searchEngineProp = mProperties.get(seName);
		return searchEngineProp.getLanguage();
	}

	public String[] GetCountry(String seName)
	{
		SearchEngineProperties prop = mProperties.get(seName);
		if (prop == null)
			return null;
		return prop.getCountry();
	}

	public boolean GetSearchInCountry(String seName)
	{
		SearchEngineProperties searchEngineProp = mProperties.get(seName);
		return searchEngineProp.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String seName)
	{
		SearchEngineProperties searchEngineProp = mProperties.get(seName);
		return searchEngineProp.isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the image-path keys on the first call and cached in the inherited field.
		// Keys added to mImagePaths afterwards are not picked up, and the order follows the map's
		// key enumeration.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();)
			{
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	// ISearchEnginePageN implementation
	public URL GetQueryURLForPageN(Query query, int page, String SearchEngineName) throws MalformedURLException,
			UnsupportedEncodingException
	{
		// The country option for the key comes from the base helper, and the four-argument
		// overload does the work.
		return GetQueryURLForPageN(query, page, SearchEngineName, SearchEngine.GetSECountryLanguageOption(this,
				SearchEngineName));
	}

	public URL GetQueryURLForPageN(Query query, int page, String SearchEngineName, int seSearchCountryOption)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// Pages count from 1. Page 0 is treated as page 1, so both produce first=1.
		if (page == 0)
			page++;

		// Always builds the first-page URL (page 0), so the stored mNextPageURL is ignored.
		// isPageN is true so that GetSEResultsPerPage can pick the count used for offset paging.
		URL url = GetQueryURL(query, 0, SearchEngineName, seSearchCountryOption, true);
		if (url == null)
			return null;
		String pageURL = url.toString();
		// The offset is 1-based: page 3 gives (3 - 1) * 10 + 1 = 21, so the URL gains &first=21
		// after the count and mkt parameters.
		pageURL = pageURL + "&first=" + (((page - 1) * kDefaultResultsPerPage) + 1);

		return new URL(pageURL);
	}

	public int GetPageAproximationForPosition(int position)
	{
		// Uses the fixed ten-per-page size, whatever count mPageOptions offers.
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int page, String SearchEngineName) throws MalformedURLException,
			UnsupportedEncodingException
	{
		return GetQueryURL(query, page, SearchEngineName, SearchEngine.GetSECountryLanguageOption(this, SearchEngineName), false);
	}

	/**
	 * Returns a full request URL for the key. For page 0 it is assembled from host, path, option
	 * flags, count and market. For any other page it is the scraped next link.
	 */
	public URL GetQueryURL(Query query, int page, String SearchEngineName, int seSearchCountryOption, boolean isPageN)
			throws MalformedURLException, UnsupportedEncodingException
	{
		String encodedQuery = null;
		String url = null;

		// The Arabic key encodes the query as ISO-8859-1 and its path adds a code-page parameter;
		// every other key encodes as UTF-8. Both charsets are required in every Java runtime.
		if (SearchEngineName.equals("MSN.Arabic"))
		{
			encodedQuery = URLEncoder.encode(query.GetName(), "iso-8859-1");
		}
		else
		{
			encodedQuery = URLEncoder.encode(query.GetName(), "UTF-8");
		}

		StringBuffer stringURL = new StringBuffer("");
		// Page 0 builds a fresh URL. Any other page value returns the next-page link stored by the
		// last ExtractURLsFromPage, ignoring the query and the option.
		if (page == 0)
		{
			// The base host is the mCountryURLHash entry if there is one, else the key itself used
			// as a host name. The general au key has no entry, so it is sent to a fixed host
			// instead of its own name.
			url = (String) mCountryURLHash.get(SearchEngineName);
			if (url != null)
			{
				stringURL.append(url);
			}
			else
			{
				if (SearchEngineName.equals("search.ninemsn.com.au"))
				{
					// search.ninemsn.com.au queries go to search.live.com
					stringURL.append("http://search.live.com/");
				}
				else
				{
					stringURL.append("http://" + SearchEngineName);
				}
			}

			// Entries are stored both with and without a trailing slash, so a slash is added only
			// when missing. The result is always the host plus exactly one slash before the path.
			if (!stringURL.toString().endsWith("/"))
			{
				stringURL.append("/");
			}

			// Each key gets its own path and query string. Where a branch reads
			// seSearchCountryOption, 1 usually appends lf=1 and 2 appends rf=1, with exceptions
			// noted per branch. Option 0 adds nothing, and keys not listed fall through to the
			// generic path at the end.
			if (SearchEngineName.compareTo("search.msn.co.il") == 0)
			{
				stringURL.append("search.aspx?q=" + encodedQuery);
			}
			else if (SearchEngineName.compareTo("MSN.Arabic") == 0)
			{
				stringURL.append("results.aspx?q=" + encodedQuery);
				stringURL.append("&cp=1252&FORM=MSNH");
			}
			else if ((SearchEngineName.compareTo("MSN") == 0) || (SearchEngineName.compareTo("Live.com") == 0))
			{
				stringURL.append("results.aspx?q=" + encodedQuery);
			}
			else if (SearchEngineName.equals("MSN.beta"))
			{
				stringURL.append("results.aspx?FORM=SMCRT&q=" + encodedQuery);
			}
			else if (SearchEngineName.equals("MSN.tr"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery + "&go=&form=QBRE");
				if (seSearchCountryOption == 2)
					stringURL.append("&rf=1");
				else if (seSearchCountryOption == 1)
					stringURL.append("&lf=1");
			}
			else if (SearchEngineName.equals("fr.ca.search.msn.com"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery + "&setlang=fr-CA&FORM=LTRE");
				// Exception for this key: the two checks are separate, and option 2 appends the
				// combined lf=1&rf=1.
				if (seSearchCountryOption == 1)
					stringURL.append("&lf=1");
				if (seSearchCountryOption == 2)
					stringURL.append("&lf=1&rf=1");
			}
			else if (SearchEngineName.equals("Live.fr"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery);
				if (seSearchCountryOption == 1)
					stringURL.append("&lf=1");
				else if (seSearchCountryOption == 2)
				{
					stringURL.append("&rf=1");
				}
			}
			else if (SearchEngineName.equals("ca.search.msn.com"))
			{
				// The en-CA key has no option-1 parameter; only option 2 adds rf=1.
				stringURL.append("results.aspx?q=" + encodedQuery + "&setlang=en-CA&FORM=LTRE");
				if (seSearchCountryOption == 2)
					stringURL.append("&rf=1");
			}
			else if (SearchEngineName.equals("MSN.ie"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery + "&FORM=QBHP");
			}
			else if (SearchEngineName.equals("search.ninemsn.com.au") || SearchEngineName.equals("MSN.sponsored.au"))
			{
				// Shared by the general and the sponsored au keys. The general one has no
				// mCountryURLHash entry and reached the fixed host above; the sponsored one uses
				// its own entry.
				stringURL.append("results.aspx?FORM=MSNH&v=1&RS=CHECKED&GO=GO&q=" + encodedQuery);
				if (seSearchCountryOption == 2)
					stringURL.append("&rf=1");
			}
			else if (SearchEngineName.equals("search.msn.co.uk") || SearchEngineName.startsWith("MSN.beta.uk"))
			{
				// With and without country option
				if (seSearchCountryOption == 0)
				{
					// Any non-zero option, 1 or 2, switches the uk keys to the form that ends in
					// rf=1. There is no lf=1 variant for them.
					stringURL.append("results.aspx?q=");
					stringURL.append(encodedQuery);
					stringURL.append("&FORM=QBRE");
				}
				else
				{
					stringURL.append("results.aspx?q=");
					stringURL.append(encodedQuery);
					stringURL.append("&go=Search&form=QBRE&rf=1");
				}
			}
			else if (SearchEngineName.equals("Live.de"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery);
				if (seSearchCountryOption == 1)
					stringURL.append("&lf=1");
				else if (seSearchCountryOption == 2)
				{
					stringURL.append("&rf=1");
				}
			}
			else if (SearchEngineName.equals("Live.es"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery);
				if (seSearchCountryOption == 1)
					stringURL.append("&lf=1");
				else if (seSearchCountryOption == 2)
				{
					stringURL.append("&rf=1");
				}
			}
			else if (SearchEngineName.equals("Live.it"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery);
				if (seSearchCountryOption == 1)
					stringURL.append("&lf=1");
				else if (seSearchCountryOption == 2)
				{
					stringURL.append("&rf=1");
				}
			}
			else if (SearchEngineName.equals("Live.nl"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery);
				if (seSearchCountryOption == 1)
					stringURL.append("&lf=1");
				else if (seSearchCountryOption == 2)
				{
					stringURL.append("&rf=1");
				}
			}
			else if (SearchEngineName.equals("Live.uk"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery);
				if (seSearchCountryOption == 2)
				{
					stringURL.append("&rf=1");
				}

			}
			else if (SearchEngineName.equals("Live.be"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery);
				// Live.be and Live.jp add extra form fields alongside the option flag. Live.jp has
				// no option-2 parameter.
				if (seSearchCountryOption == 1)
					stringURL.append("&go.x=16&go.y=4&form=QBRE&lf=1");
				else if (seSearchCountryOption == 2)
				{
					stringURL.append("&go.x=5&go.y=10&form=QBRE&rf=1");
				}
			}
			else if (SearchEngineName.equals("Live.jp"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery);
				if (seSearchCountryOption == 1)
					stringURL.append("&go.x=13&go.y=4&form=QBRE&lf=1");
			}
			else if (SearchEngineName.equals("search.xtramsn.co.nz"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery + "&go.x=0&go.y=0&form=QBRE");
				if (seSearchCountryOption == 2)
				{
					stringURL.append("&rf=1");
				}
			}
			else if (SearchEngineName.equals("Live.pt"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery + "&go=&form=QBRE");
				if (seSearchCountryOption == 1)
					stringURL.append("&lf=1");
				else if (seSearchCountryOption == 2)
				{
					stringURL.append("&rf=1");
				}
			}
			else if (SearchEngineName.equals("Live.products"))
			{
				// The products path carries its own first=1 and is the only one that gets no count
				// parameter below.
				stringURL.append("products/results.aspx?q=" + encodedQuery + "&first=1&FORM=PESX");
			}
			else if (SearchEngineName.equals("MSN.ru"))
			{
				stringURL.append("results.aspx?q=" + encodedQuery);
				if (seSearchCountryOption == 1)
				{
					stringURL.append("&form=QBRE&lf=1");
				}
				else if (seSearchCountryOption == 2)
				{
					stringURL.append("&form=QBRE&rf=1");
				}
				else
				{
					// For MSN.ru, option 0 appends a form and code-page block instead of nothing.
					stringURL.append("&FORM=MSNH&CP=65001&sy=0");
				}
			}
			else
			{
				// Generic path for every key not matched above, such as most regional host keys
				// and most sponsored keys.
				stringURL.append("results.aspx?RS=CHECKED&FORM=MSNH&v=1&q=" + encodedQuery);
			}

			// Extras applied after the branch: the it beta key gains rf=1, and the ie key gains a
			// domain filter plus rf=1. Both apply only for option 2.
			if (SearchEngineName.equals("MSN.beta.it") && seSearchCountryOption == 2)
			{
				stringURL.append("&rf=1");
			}

			if (SearchEngineName.equals("MSN.ie") && seSearchCountryOption == 2)
			{
				stringURL.append("&adv_dom=ie&rf=1");
			}
			// The count comes from the base helper for this key, option and paging mode. The
			// products URL leaves it out.
			int resultsPerPage = SearchEngine.GetSEResultsPerPage(this, SearchEngineName, seSearchCountryOption, isPageN);
			if (!SearchEngineName.equals("Live.products"))
			{
				stringURL.append("&count=" + resultsPerPage);
			}

			// Market parameter: language-country by default, so de and at give &mkt=de-at. The uk
			// keys replace their country with gb, giving en-gb. The cn key uses its full language
			// tag alone. GetNext appends the same value to next-page links.
			if (!SearchEngineName.equals("search.msn.com.cn") && !SearchEngineName.equals("search.msn.co.uk")
					&& !SearchEngineName.startsWith("MSN.beta.uk"))
			{
				stringURL.append("&mkt=" + GetLanguage(SearchEngineName)[0] + "-" + GetCountry(SearchEngineName)[0]);
			}
			else if (SearchEngineName.equals("search.msn.co.uk") || SearchEngineName.startsWith("MSN.beta.uk"))
				stringURL.append("&mkt=" + GetLanguage(SearchEngineName)[0] + "-gb");
			else
				stringURL.append("&mkt=" + GetLanguage(SearchEngineName)[0]);

		}
		else
		{
			// GetNext stores an empty string when it finds no link, and IsLastPage then reports
			// the last page. new URL on an empty string throws MalformedURLException.
			stringURL.append(mNextPageURL);
		}

		return new URL(stringURL.toString());
	}

	/**
	 * Returns the total hit count as text, or "0" when the page shows no count.
	 */
	public String ExtractResultsFromPage(String page, String SearchEngineName) throws Exception
	{
		String resultsCount = null;

		Pattern noResultsRegEx = null;
		// Live.com uses the count-span pattern directly. Every other key goes through
		// GetHashRegExResults, which picks a pattern by country and falls back to the us pattern.
		if (!SearchEngineName.equals("Live.com"))
		{
			noResultsRegEx = GetHashRegExResults(SearchEngineName);
		}
		else
			noResultsRegEx = GetNoResultsRegLivePattern();

		Matcher urlMatcher = noResultsRegEx.matcher(page);

		// Only the first match counts. Group 1 is the raw total as printed on the page, separators
		// included.
		if (urlMatcher.find())
		{
			resultsCount = null;
			resultsCount = urlMatcher.group(1);

			if (SearchEngineName.equals("search.msn.no") || SearchEngineName.equals("search.msn.fi")
					|| SearchEngineName.equals("search.msn.se"))
			{
				// For the no, fi and se keys every non-digit is stripped, so "1 234 567" becomes
				// "1234567".
				resultsCount = resultsCount.replaceAll("\\D+", "");
			}
		}
		else
		{
			// A page without the count text reports "0" instead of failing.
			return "0";
		}

		// The captured text is passed to the base helper GetSearchResults for normalizing.
		return GetSearchResults(resultsCount);
	}

	private void RemoveDuplicateResults(ArrayList results)
	{
		// Keeps the first occurrence of each URL in order, so [a, b, a, c] becomes [a, b, c]. It
		// works on the whole list, so repeats of URLs collected from earlier pages are dropped
		// too. The list is cleared and refilled in place, so the caller's reference stays valid. A
		// null list is ignored.
		if (results == null)
			return;
		HashSet auxResults = new HashSet();
		ArrayList aux = new ArrayList();
		for (String url : (ArrayList<String>) results)
		{
			if (!auxResults.contains(url))
			{
				aux.add(url);
			}
			auxResults.add(url);
		}
		results.clear();
		results.addAll(aux);
	}

	/**
	 * Appends this page's result URLs, records the next link, and returns true when the search
	 * should stop.
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList resultsArray, String SearchEngineName) throws Exception
	{
		// Sizes are taken before and after extraction so IsLastPage can tell whether this page
		// added anything. On the sponsored path, a page whose entries all repeat earlier ones
		// leaves the size unchanged after deduplication.
		int count = resultsArray.size();
		GetURLsFromPage(page, resultsArray, SearchEngineName);
		// Stores the next-page link for the following GetQueryURL call with a non-zero page. It is
		// overwritten on every page.
		mNextPageURL = GetNext(page, SearchEngineName);
		int newCount = resultsArray.size();

		return IsLastPage(newCount, mNextPageURL, SearchEngineName, count != newCount);
	}

	/**
	 * Finds the next-page link with the key's pattern, adds the market parameter for the
	 * Live-style keys, and joins the link with the key's base host.
	 */
	public String GetNext(String page, String SearchEngineName) throws Exception
	{
		String url = null;
		// For the il key, runs of whitespace in the scraped link each become one %20, so "a  b"
		// gives "a%20b".
		if (SearchEngineName.compareTo("search.msn.co.il") == 0)
		{
			url = LastPage(page, GetNextRegExILPattern());
			if (url == null || url.length() == 0)
				return "";
			url = url.replaceAll("\\s+", "%20");
			url = url.replaceAll(" ", "%20");
		}
		else if (SearchEngineName.equals("Live.products"))
		{
			// Products links are taken as found, with no market parameter added.
			url = LastPage(page, GetNextRegExLiveProductsPattern());
		}
		else
		{
			// All other keys read the first nP link after the html tag. When there is none, the
			// empty string tells IsLastPage that this is the last page.
			url = LastPage(page, GetNextRegExLivePattern());
			if (url == null || url.length() == 0)
			{
				return "";
			}
			if (!SearchEngineName.equals("search.msn.com.cn") && !SearchEngineName.equals("search.msn.co.uk")
					&& !SearchEngineName.startsWith("MSN.beta.uk"))
			{
				url = url + "&mkt=" + GetLanguage(SearchEngineName)[0] + "-" + GetCountry(SearchEngineName)[0];
			}
			else if (SearchEngineName.equals("search.msn.co.uk") || SearchEngineName.startsWith("MSN.beta.uk"))
				url = url + "&mkt=" + GetLanguage(SearchEngineName)[0] + "-gb";
			else
				url = url + "&mkt=" + GetLanguage(SearchEngineName)[0];
		}
		String urlPrefix = (String) mCountryURLHash.get(SearchEngineName);
		if (urlPrefix == null)
		{
			urlPrefix = "http://" + SearchEngineName;
		}
		url = GetNextWithPrefix(urlPrefix, url);

		return url;
	}

	/**
	 * Appends result URLs for the key to engineResultList. Patterns are chosen per key, and most
	 * branches first narrow the search to a results block.
	 */
	public void GetURLsFromPage(String page, ArrayList engineResultList, String SearchEngineName) throws Exception
	{
		// An empty page is a parse error rather than an empty result, so an empty response never
		// passes as the last page.
		if (page.length() == 0)
		{
			throw new ParseException("Empty page.", 0);
		}

		// Every key containing "sponsored" takes this path, including Live.com.sponsored, which
		// has no heading entry and so uses the English default.
		if (SearchEngineName.indexOf("sponsored") != -1)
		{
			String kSponsoredLocale = (String) mSponsoredHash.get(SearchEngineName);
			if (kSponsoredLocale == null)
			{
				kSponsoredLocale = "SPONSORED\\s+SITES";
			}
			// The heading fragment is spliced into the regex, so it must be a valid regex piece.
			// The pattern is compiled on each call because it varies by key. Group 1 is each list
			// body, from the heading to the first closing ul.
			Pattern sponsoredPattern = Pattern.compile("<h2>" + kSponsoredLocale + "</h2>(.*?)</ul>", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);

			Matcher mSponsored = sponsoredPattern.matcher(page);
			// Every heading block on the page is scanned. Live.com.sponsored extracts with its own
			// second-paragraph pattern; the other sponsored keys use the span-based one.
			while (mSponsored.find())
			{
				if (SearchEngineName.equals("Live.com.sponsored"))
				{
					GetURLs(engineResultList, mSponsored.group(1), GetLiveSponsoredPattern(), "UTF-8");
				}
				else
					GetURLs(engineResultList, mSponsored.group(1), GetSponsoredPattern(), "UTF-8");
			}

			// Deduplicates because several heading blocks, or earlier pages, can yield the same
			// entry.
			RemoveDuplicateResults(engineResultList);
		}
		else if (SearchEngineName.compareTo("search.msn.co.il") == 0)
		{
			// result links marked with class="ResultsTitle02"
			GetURLs(engineResultList, page, GetRegExILPattern(), "UTF-8");
		}
		else if ((SearchEngineName.compareTo("live.de") == 0) || (SearchEngineName.compareTo("live.es") == 0)
				|| (SearchEngineName.compareTo("live.nl") == 0) || (SearchEngineName.compareTo("live.be") == 0)
				|| (SearchEngineName.compareTo("live.jp") == 0))
		{
			GetURLs(engineResultList, page, GetRegExPatternLiveDE(), "UTF-8");
		}
		else if (SearchEngineName.compareTo("search.msn.com.hk") == 0)
		{
			// urls inside <div id="results">, falling back to the whole page
			Matcher mResultsHK = GetRegExNoSponsoredHKPattern().matcher(page);
			// When no results div is found, the whole page is scanned. The div capture ends at the
			// first closing div after the opening tag.
			if (mResultsHK.find())
			{
				GetURLs(engineResultList, mResultsHK.group(1), GetRegExHKPattern(), "UTF-8");
			}
			else
				GetURLs(engineResultList, page, GetRegExHKPattern(), "UTF-8");
		}
		else if (SearchEngineName.startsWith("MSN.beta.it"))
		{
			// urls inside the "Risultati" results block, falling back to the whole page
			Matcher mResultsBetaIt = GetOmitSponsoredResultBetaItPattern().matcher(page);
			if (mResultsBetaIt.find())
			{
				GetURLs(engineResultList, mResultsBetaIt.group(1), GetRegExBetaPattern(), "UTF-8");
			}
			else
				GetURLs(engineResultList, page, GetRegExBetaPattern(), "UTF-8");
		}
		else if (SearchEngineName.equals("search.msn.com.br") || SearchEngineName.equals("search.msn.co.kr")
				|| SearchEngineName.equals("search.latam.yupimsn.com") || SearchEngineName.equals("search.t1msn.com.mx")
				|| SearchEngineName.equals("search.msn.com.tw"))
		{
			// These regional keys apply the generic pattern inside the results div when it is
			// present, else to the whole page.
			Matcher mResults4 = GetUrlFromPageResultPattern4().matcher(page);
			if (mResults4.find())
			{
				GetURLs(engineResultList, mResults4.group(1), GetRegExPattern(), "UTF-8");
			}
			else
				GetURLs(engineResultList, page, GetRegExPattern(), "UTF-8");
		}
		else if (SearchEngineName.equals("search.msn.co.jp"))
		{
			// The jp key uses its own link pattern, which skips several kinds of redirect prefix.
			Matcher mResults4 = GetUrlFromPageResultPattern4().matcher(page);
			if (mResults4.find())
			{
				GetURLs(engineResultList, mResults4.group(1), GetRegExPatternJP(), "UTF-8");
			}
			else
				GetURLs(engineResultList, page, GetRegExPatternJP(), "UTF-8");
		}
		else if (SearchEngineName.equals("Live.products"))
		{
			GetURLs(engineResultList, page, GetRegExPatternLiveProducts(), "UTF-8");
		}
		else
		{
			// Every other key, Live.com included, uses the beta pattern inside the results div or
			// on the whole page.
			Matcher mResults4 = GetUrlFromPageResultPattern4().matcher(page);
			if (mResults4.find())
			{
				GetURLs(engineResultList, mResults4.group(1), GetRegExBetaPattern(), "UTF-8");
			}
			else
				GetURLs(engineResultList, page, GetRegExBetaPattern(), "UTF-8");
		}
	}

	/**
	 * count is the total list size after this page, not this page's share.
	 */
	public boolean IsLastPage(int count, String nextURL, String SearchEngineName, boolean hasNewResults) throws Exception
	{
		boolean isEqual;

		// Keys starting with MSN.sponsored are exempt from the empty-list check below.
		boolean isMSNSponsored = SearchEngineName.startsWith("MSN.sponsored");

		// An empty next link means the last page. A present link with a still-empty list throws,
		// except for sponsored MSN keys. The result is then forced to true when nothing new was
		// added; for example, a size of 10, a present link and no new results give true.
		isEqual = (nextURL.length() == 0);
		if (!isEqual && count == 0 && !isMSNSponsored)
			throw new Exception("Empty result array.");

		// a page that adds no results ends the search
		if (!hasNewResults)
			isEqual = true;

		return isEqual;
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String SearchEngineName)
	{
		// A null key returns the group icon, loaded once into mImage. Any other key gets one
		// cached icon per key in mImageObjects, loaded from the key's path in mImagePaths.
		if (SearchEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		String path = mImagePaths.get(SearchEngineName);

		ImageIcon image = (ImageIcon) mImageObjects.get(SearchEngineName);
		if (image == null)
		{
			image = GetImageIcon(path);
			mImageObjects.put(SearchEngineName, image);
		}

		return image;
	}

	public String GetEncoding()
	{
		// UTF-8 is reported for every key, and GetURLsFromPage passes the same name to GetURLs.
		return "UTF-8";
	}

	private void InitHashRegEx()
	{
		// Replaces the static table on each call. Keys are country codes taken from the
		// properties. Most map to the shared count-span pattern; fi, jp, il, tw and cz have their
		// own formats.
		mRegExResults = new Hashtable();

		mRegExResults.put("us", GetNoResultsRegLivePattern());
		mRegExResults.put("au", GetNoResultsRegLivePattern());
		mRegExResults.put("be", GetNoResultsRegLivePattern());
		mRegExResults.put("br", GetNoResultsRegLivePattern());
		mRegExResults.put("ca", GetNoResultsRegLivePattern());
		mRegExResults.put("dk", GetNoResultsRegLivePattern());
		mRegExResults.put("de", GetNoResultsRegLivePattern());
		mRegExResults.put("hk", GetNoResultsRegLivePattern());
		mRegExResults.put("in", GetNoResultsRegLivePattern());
		mRegExResults.put("it", GetNoResultsRegLivePattern());
		mRegExResults.put("latam", GetNoResultsRegLivePattern());
		mRegExResults.put("mx", GetNoResultsRegLivePattern());
		mRegExResults.put("my", GetNoResultsRegLivePattern());
		mRegExResults.put("nl", GetNoResultsRegLivePattern());
		mRegExResults.put("be", GetNoResultsRegLivePattern());
		mRegExResults.put("no", GetNoResultsRegLivePattern());
		mRegExResults.put("at", GetNoResultsRegLivePattern());
		mRegExResults.put("sg", GetNoResultsRegLivePattern());
		mRegExResults.put("cn", GetNoResultsRegLivePattern());
		mRegExResults.put("es", GetNoResultsRegLivePattern());
		mRegExResults.put("se", GetNoResultsRegLivePattern());
		mRegExResults.put("ch", GetNoResultsRegLivePattern());
		// fi uses the slash format. se and no use the generic pattern, and ExtractResultsFromPage
		// strips their non-digits afterwards.
		mRegExResults.put("fi", GetNoResultsRegBetaFiPattern());
		mRegExResults.put("fr", GetNoResultsRegLivePattern());
		mRegExResults.put("nz", GetNoResultsRegLivePattern());
		mRegExResults.put("za", GetNoResultsRegLivePattern());
		mRegExResults.put("uk", GetNoResultsRegLivePattern());

		// Special Cases
		mRegExResults.put("jp", GetNoResultsRegJPPattern());
		mRegExResults.put("il", GetNoResultsRegIsraelPattern());
		mRegExResults.put("kr", GetNoResultsRegLivePattern());
		mRegExResults.put("tw", GetNoResultsRegTaiwanPattern());
		mRegExResults.put("tr", GetNoResultsRegLivePattern());
		mRegExResults.put("cz", GetNoResultsRegCzPattern());
	}

	/**
	 * Live.com and Live.products get fixed patterns. Other dotted keys map through their first
	 * country, and the undotted root key maps to us.
	 */
	public Pattern GetHashRegExResults(String SearchEngineName)
	{
		if (SearchEngineName.equals("Live.com"))
		{
			return GetNoResultsLivePattern();
		}
		if (SearchEngineName.equals("Live.products"))
		{
			return GetNoRegExLiveProductsPattern();
		}
		String country = null;
		if (SearchEngineName.indexOf(".") != -1)
		{
			// Requires a registered key, because GetCountry returns null otherwise and element 0
			// is read.
			country = GetCountry(SearchEngineName)[0];
		}
		else
			country = "us";

		// Countries without an entry, such as ie, ru or pt, fall back to the us pattern.
		Pattern value = (Pattern) mRegExResults.get(country);
		if (value == null)
		{
			return (Pattern) mRegExResults.get("us");
		}
		else
			return value;
	}

	public String GetGroupParent(String SearchEngineName)
	{
		// Every key except the root reports the root as its parent, giving a two-level tree.
		if (SearchEngineName.equals("MSN"))
			return null;
		else
			return "MSN";
	}

	// ISearchEngine4
	public String GetDescriptionURL(String SearchEngineName)
	{
		// Both descriptive files are constant for every key.
		return "msn.html";
	}

	public String GetImageURL(String SearchEngineName)
	{
		return "msn.gif";
	}

	/**
	 * Lazily compiled cache for kRegEx, kept in a static field.
	 */
	private static Pattern mRegEx;
	/**
	 * Skips an optional msn redirect prefix ending in "9SE/1?". Group 1 is the target URL up to
	 * the closing quote or "&amp;&amp;". All patterns here are compiled on first use and shared by
	 * all instances.
	 */
	private static final String kRegEx = "<li[^<]*?<h3><a\\s+href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"|&amp;&amp;)";

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private static Pattern mRegExNoSponsoredHK;
	/**
	 * Captures the results div of the hk page, with an optional flank class. The capture ends at
	 * the first closing div after the opening tag.
	 */
	private static final String kRegExNoSponsoredHK = "<div\\s+id=\"results\"(?:\\s+class=\"flank\")*>(.*?)</div>";

	private Pattern GetRegExNoSponsoredHKPattern()
	{
		if (mRegExNoSponsoredHK == null)
			mRegExNoSponsoredHK = Pattern.compile(kRegExNoSponsoredHK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExNoSponsoredHK;
	}

	private static Pattern mRegExHK;
	/**
	 * Hong Kong variant: the <li> may carry class first, firstResult or child, and the URL ends at
	 * a quote or "&amp".
	 */
	private static final String kRegExHK = "<li(?:\\s+class=\"(?:first|firstResult|child)\")*><h3><a\\s+href=\"(?:\\S+(?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"|&amp)";

	private Pattern GetRegExHKPattern()
	{
		if (mRegExHK == null)
			mRegExHK = Pattern.compile(kRegExHK, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExHK;
	}

	private static Pattern mRegExJP;
	/**
	 * Japanese variant: the li may carry any class. Any prefix through a redirect marker (9SE/1?,
	 * url=, yargs= or its encoded form) on a host matching one of three names is skipped. Group 1
	 * ends at a quote or &amp;.
	 */
	private static final String kRegExJP = "<li(?:\\s+class=\"\\S+\")*><h3><a\\s+href=\"(?:\\S+(?:adclick|msn|overture)[.]\\S+?(?:9SE/1[?]|url=|yargs=|yargs%3d))*(.*?)(?:\"|&amp;)";

	private Pattern GetRegExPatternJP()
	{
		if (mRegExJP == null)
			mRegExJP = Pattern.compile(kRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExJP;
	}

	private static Pattern mRegExBeta;
	/**
	 * Like kRegEx, but also skips a record.aspx?path= prefix, so links through that redirect yield
	 * the path value.
	 */
	private static final String kRegExBeta = "<li[^<]*?<h3><a\\s+href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(?:record.aspx[?]path=)*(.*?)(?:\"|&amp;&amp;)";

	private Pattern GetRegExBetaPattern()
	{
		if (mRegExBeta == null)
			mRegExBeta = Pattern.compile(kRegExBeta, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExBeta;
	}

	private static Pattern mNextRegExLive;

	private Pattern GetNextRegExLivePattern()
	{
		if (mNextRegExLive == null)
			mNextRegExLive = Pattern.compile("<html.*?<a\\s+class=\"nP\"\\s+href=\"(.*?)\">", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		return mNextRegExLive;
	}

	private static Pattern mNoResultsRegExLive;

	private Pattern GetNoResultsRegLivePattern()
	{
		if (mNoResultsRegExLive == null)
			mNoResultsRegExLive = Pattern.compile("<span\\s+id=\"count\">\\s*\\d+-\\d+\\s+\\S+\\s+(.*?)</span>", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);
		return mNoResultsRegExLive;
	}

	private static Pattern mRegExLiveDE;
	/**
	 * Needs a > right before the li, so it matches only list items directly after another tag. The
	 * class may be firstResult, child or empty.
	 */
	private static final String kRegExLiveDE = "><li(?:\\s+class=\"(?:firstResult|child)*\")*><h3><a\\s+href=\"(?:\\S*http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"|&amp;&amp;)";

	private Pattern GetRegExPatternLiveDE()
	{
		if (mRegExLiveDE == null)
			mRegExLiveDE = Pattern.compile(kRegExLiveDE, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExLiveDE;
	}

	private static Pattern mNoResultsRegExBetaFi;

	/**
	 * A range joined by any single character, then a slash and the total. "1-10 / 1 234" captures
	 * "1 234", which ExtractResultsFromPage then turns into "1234".
	 */
	private static final String kNoResultsRegExBetaFi = "<span\\s+id=\"count\">\\d+.\\d+\\s*[/]\\s*(.*?)</span>";

	private Pattern GetNoResultsRegBetaFiPattern()
	{
		if (mNoResultsRegExBetaFi == null)
			mNoResultsRegExBetaFi = Pattern.compile(kNoResultsRegExBetaFi, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExBetaFi;
	}

	private static Pattern mNoResultsRegExCz;

	/**
	 * Number, words, number, words, then the total up to the closing span. The word runs may not
	 * contain <.
	 */
	private static final String kNoResultsRegExCz = "<span\\s+id=\"count\">\\d+\\s+[^<]*?\\s+\\d+\\s+[^<]*?\\s+(.*?)</span>";

	private Pattern GetNoResultsRegCzPattern()
	{
		if (mNoResultsRegExCz == null)
			mNoResultsRegExCz = Pattern.compile(kNoResultsRegExCz, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExCz;
	}

	private static Pattern mRegExIL;
	/**
	 * il result links: the href of the element with class ResultsTitle02, up to the closing quote
	 * and >.
	 */
	private static final String kRegExIL = "class=\"ResultsTitle02\"\\s+[^<]*?href=\"(.*?)\">";

	private Pattern GetRegExILPattern()
	{
		if (mRegExIL == null)
			mRegExIL = Pattern.compile(kRegExIL, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExIL;
	}

	private static Pattern mNextRegExIL;
	/**
	 * The greedy .* runs to the last anchor with class Navigate after the paging cell, so the
	 * final navigation link on the page is taken.
	 */
	private static final String kNextRegExIL = "<td\\s+id=\"SearchTemplate_Search1_tdPaging\"\\s+align=\"right\">.*<a\\s+class='Navigate'\\s+href=\"(.*?)\">";

	private Pattern GetNextRegExILPattern()
	{
		if (mNextRegExIL == null)
			mNextRegExIL = Pattern.compile(kNextRegExIL, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExIL;
	}

	private static Pattern mNoResultsRegExJP;
	/**
	 * The total comes first here: group 1 precedes a word run and the range at the end of the
	 * span.
	 */
	private static final String kNoResultsRegExJP = "<span\\s+id=\"count\">(.*?)\\s+[^<]*?\\s+\\d+[-]\\d+</span>";

	private Pattern GetNoResultsRegJPPattern()
	{
		if (mNoResultsRegExJP == null)
			mNoResultsRegExJP = Pattern.compile(kNoResultsRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExJP;
	}

	private static Pattern mNoResultsRegExIsrael;
	/**
	 * After two bold numbers joined by a dash, the next bold text is the total: <b>1</b> -
	 * <b>10</b> of <b>500</b> gives "500".
	 */
	private static final String kNoResultsRegExIsrael = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>[^\"]*?<b>(.*?)</b>";

	private Pattern GetNoResultsRegIsraelPattern()
	{
		if (mNoResultsRegExIsrael == null)
			mNoResultsRegExIsrael = Pattern.compile(kNoResultsRegExIsrael, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExIsrael;
	}

	private static Pattern mNoResultsRegExTaiwan;
	/**
	 * Words, a range, more words, then the total, followed by trailing words before the closing
	 * span.
	 */
	private static final String kNoResultsRegExTaiwan = "<span\\s+id=\"count\">[^<]*?\\s+\\d+\\-\\d+\\s+[^<]*?\\s+(.*?)\\s+[^\"]*?</span>";

	private Pattern GetNoResultsRegTaiwanPattern()
	{
		if (mNoResultsRegExTaiwan == null)
			mNoResultsRegExTaiwan = Pattern.compile(kNoResultsRegExTaiwan, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExTaiwan;
	}

	private static Pattern mSponsored;
	/**
	 * Group 1 is the text after "<span> - " or between two paragraphs, up to a list-item end or a
	 * closing span. For sponsored keys, this text rather than an href is what GetURLs receives.
	 */
	private static final String kSponsored = "(?:<span>\\s+-\\s+|</p><p>)(.*?)(?:</p></a></li>|</span>)";

	private Pattern GetSponsoredPattern()
	{
		if (mSponsored == null)
			mSponsored = Pattern.compile(kSponsored, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mSponsored;
	}

	private static Pattern mLiveSponsored;
	/**
	 * Live sponsored: skips the first paragraph after the heading and captures the text of the
	 * second one.
	 */
	private static final String kLiveSponsored = "</h3><p\\s+class=\"first\">.*?</p><p>(.*?)</p></a></li>";

	private Pattern GetLiveSponsoredPattern()
	{
		if (mLiveSponsored == null)
			mLiveSponsored = Pattern.compile(kLiveSponsored, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mLiveSponsored;
	}

	private static Pattern mOmitSponsoredBetaIt;
	/**
	 * Beta it results block: from the hidden heading and the ul up to the first closing anchor
	 * followed by a literal dot and a closing div.
	 */
	private static final String kOmitSponsoredBetaIt = "<div\\s+id=\"results\"><h2\\s+class=\"hide\">Risultati</h2><ul>(.*?)</a>[.]</div>";

	private Pattern GetOmitSponsoredResultBetaItPattern()
	{
		if (mOmitSponsoredBetaIt == null)
			mOmitSponsoredBetaIt = Pattern.compile(kOmitSponsoredBetaIt, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mOmitSponsoredBetaIt;
	}

	private static Pattern mRegExLiveProducts;

	/**
	 * Products: the href of the truncated-title link, which must be followed by a gping attribute.
	 */
	private static final String kRegExLiveProducts = "</h3><span\\s+class=\"trunc_title\"><a\\s+href=\"(.*?)\"\\s+gping=\"";

	private Pattern GetRegExPatternLiveProducts()
	{
		if (mRegExLiveProducts == null)
			mRegExLiveProducts = Pattern.compile(kRegExLiveProducts, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExLiveProducts;
	}

	private static Pattern mNextRegExLiveProducts;
	/**
	 * Products next link: the href of the anchor inside the nextPage list item.
	 */
	private static final String kNextRegExLiveProducts = "<li\\s+class=\"nextPage\"><a\\s+href=\"(.*?)\"";

	private Pattern GetNextRegExLiveProductsPattern()
	{
		if (mNextRegExLiveProducts == null)
			mNextRegExLiveProducts = Pattern.compile(kNextRegExLiveProducts, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExLiveProducts;
	}

	private static Pattern mNoRegExLiveProducts;
	/**
	 * Products count: "Page 2 of 1,234 results" gives "1,234". It is reached through
	 * GetHashRegExResults.
	 */
	private static final String kNoRegExLiveProducts = "Page\\s+\\d+\\s+of\\s+(.*?)\\s+results";

	private Pattern GetNoRegExLiveProductsPattern()
	{
		if (mNoRegExLiveProducts == null)
			mNoRegExLiveProducts = Pattern.compile(kNoRegExLiveProducts, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoRegExLiveProducts;
	}

	/**
	 * Per-page counts offered to the user; the first is the default of 10.
	 */
	private static int[] mPageOptions =
	{ kDefaultResultsPerPage, 15, 30, 50 };

	public int[] GetPageOptions(String SearchEngineName)
	{
		// Returns the same shared array for every key, so callers must not modify it.
		return mPageOptions;
	}

	public String GetImageName(String key)
	{
		// The image path for the key, or null when the key is not registered.
		return mImagePaths.get(key);
	}

	public String GetSubmissionURL(String key)
	{
		// One submission page serves every key.
		return "http://search.msn.com/docs/submit.aspx";
	}

	private void InitMsnHash()
	{
		// Base URLs for keys that are not themselves host names, or that are served from another
		// host. The regional Live keys all share one host and differ only in path options and mkt.
		mCountryURLHash.put("MSN", "http://search.msn.com");
		mCountryURLHash.put("MSN.sponsored", "http://search.msn.com");
		mCountryURLHash.put("Live.com.sponsored", "http://search.live.com");
		mCountryURLHash.put("search.msn.com.cn", "http://search.msn.com.cn");

		mCountryURLHash.put("MSN.sponsored.de", "http://search.msn.de");
		mCountryURLHash.put("MSN.sponsored.fr", "http://search.msn.fr");
		mCountryURLHash.put("MSN.sponsored.uk", "http://search.msn.co.uk");
		mCountryURLHash.put("MSN.sponsored.it", "http://search.msn.it");
		mCountryURLHash.put("MSN.sponsored.at", "http://search.msn.at");
		mCountryURLHash.put("MSN.sponsored.au", "http://search.ninemsn.com.au");
		mCountryURLHash.put("MSN.sponsored.es", "http://search.msn.es");

		mCountryURLHash.put("MSN.beta", "http://search.msn.com");
		mCountryURLHash.put("MSN.Arabic", "http://search.live.com/");

		mCountryURLHash.put("MSN.beta.uk", "http://search.msn.co.uk");
		mCountryURLHash.put("MSN.beta.it", "http://search.msn.it");
		mCountryURLHash.put("MSN.ie", "http://search.msn.ie");
		mCountryURLHash.put("search.fr.msn.ch", "http://search.msn.ch");
		mCountryURLHash.put("search.fr.msn.be", "http://search.msn.be");

		mCountryURLHash.put("Live.com", "http://search.live.com");
		mCountryURLHash.put("Live.fr", "http://search.live.com");
		mCountryURLHash.put("Live.de", "http://search.live.com");
		mCountryURLHash.put("Live.es", "http://search.live.com");
		mCountryURLHash.put("Live.it", "http://search.live.com");
		mCountryURLHash.put("Live.nl", "http://search.live.com");
		mCountryURLHash.put("Live.uk", "http://search.live.com");
		mCountryURLHash.put("Live.be", "http://search.live.com");
		mCountryURLHash.put("Live.jp", "http://search.live.com");
		mCountryURLHash.put("Live.pt", "http://search.live.com");
		mCountryURLHash.put("Live.products", "http://products.live.com");

		mCountryURLHash.put("fr.ca.search.msn.com", "http://search.sympatico.msn.ca");
		mCountryURLHash.put("ca.search.msn.com", "http://search.sympatico.msn.ca");
		mCountryURLHash.put("search.msn.co.il", "http://search.msn.co.il/");
		mCountryURLHash.put("search.msn.com.br", "http://search.msn.com.br");

		mCountryURLHash.put("search.msn.com.hk", "http://search.msn.com.hk");
		mCountryURLHash.put("search.msn.co.jp", "http://search.msn.co.jp/");
		mCountryURLHash.put("search.msn.co.kr", "http://search.msn.co.kr/");
		mCountryURLHash.put("search.msn.com.tw", "http://search.msn.com.tw");
		mCountryURLHash.put("search.t1msn.com.mx", "http://search.t1msn.com.mx/");
		mCountryURLHash.put("MSN.sponsored.mx", "http://search.t1msn.com.mx/");
		mCountryURLHash.put("search.latam.yupimsn.com", "http://search.latam.yupimsn.com/");
		mCountryURLHash.put("MSN.tr", "http://search.msn.com.tr");
		mCountryURLHash.put("MSN.cz", "http://search.live.com");
		mCountryURLHash.put("MSN.ru", "http://search.live.com");

		// The values are regex fragments, so \\s+ and . keep their regex meaning. Sponsored keys
		// missing here, such as Live.com.sponsored, get the English default in GetURLsFromPage.
		mSponsoredHash.put("MSN.sponsored", "SPONSORED\\s+SITES"); // us en
		mSponsoredHash.put("MSN.sponsored.de", "GESPONSERTE\\s+SEITEN"); // de de
		mSponsoredHash.put("MSN.sponsored.fr", "SITES\\s+SPONSORIS.S"); // fr fr
		mSponsoredHash.put("MSN.sponsored.uk", "SPONSORED\\s+SITES"); // uk en
		mSponsoredHash.put("MSN.sponsored.it", "SITI\\s+SPONSORIZZATI"); // it it
		mSponsoredHash.put("MSN.sponsored.at", "GESPONSERTE\\s+SEITEN"); // at de
		mSponsoredHash.put("MSN.sponsored.au", "SPONSORED\\s+SITES"); // au en
		mSponsoredHash.put("MSN.sponsored.es", "SITIOS\\s+PATROCINADOS"); // es es
		mSponsoredHash.put("MSN.sponsored.mx", "SITIOS\\s+PATROCINADOS"); // mx es
	}

	private static Pattern mUrlsResult4;
	/**
	 * Generic results div. The lazy capture ends at the first closing div, and callers scan the
	 * whole page when the div is absent.
	 */
	private static final String kUrlFromPageResult4 = "<div\\s+id=\"results\">(.*?)</div>";

	private Pattern GetUrlFromPageResultPattern4()
	{
		if (mUrlsResult4 == null)
			mUrlsResult4 = Pattern.compile(kUrlFromPageResult4, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mUrlsResult4;
	}

	private static Pattern mNoResultsLive;
	/**
	 * Captures the count from the displayValue attribute. GetHashRegExResults returns it for
	 * Live.com.
	 */
	private static final String kNoResultsLive = "livesearch[:]displayValue=\"(.*?)\"";

	private Pattern GetNoResultsLivePattern()
	{
		if (mNoResultsLive == null)
			mNoResultsLive = Pattern.compile(kNoResultsLive, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsLive;
	}

	// --- ISearchEngineBan implementation

	public boolean IsBanned(int searchCountryOption)
	{
		// No country option is banned.
		return false;
	}

	public boolean IsBanned(String seName)
	{
		// A null name is not banned, an empty name is, and any other name is not.
		if (seName == null)
			return false;
		if (seName.length() == 0)
			return true;
		return false;
	}
}
