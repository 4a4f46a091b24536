/*
 * Checks search-engine plug-ins created reflectively by class name in this package, comparing
 * query URLs as strings and parsing fixed HTML rather than live pages. The Google plug-in is used
 * as ISearchEngine for the link query, result URLs, next page, result count and last-page checks.
 * It is also cast to ISearchKeyword for keyword queries, built from a settings map with integer
 * parameter keys plus ISearchInLangCountry.LANG_SEARCH. The Hotbot plug-in runs a country-limited
 * keyword query before its next-page link is read from a page.
 */
package com.evdevel.linkmanager.searchengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

/**
 * Job 6: a search-engine plug-in, created by class name as the registry creates it, builds its
 * query URL and parses its result page (result URLs, next page, result count).
 */
public class EnginePluginTest
{
    /**
     * A result page holding a count of "1,230" and three results, the third repeating the first.
     * The second result is wrapped as a "/url?q=" redirect with a doubly encoded space, and the
     * next-page link has an escaped ampersand.
     */
    private static final String kResultPage =
        "<html><body><table><tr><td align=right nowrap><font size=-1>Results <b>1</b> - <b>10</b>"
        + " of about <b>1,230</b> linking to example.com</font></td></tr></table>"
        + "<p class=g><a href=\"http://partner.example.org/links.html\">Partner</a> text"
        + "<p class=g><a class=l href=\"/url?q=http://blog.example.net/a%2520b.html&e=1\">Blog</a>"
        + "<p class=g><a href=\"http://partner.example.org/links.html\">Partner again</a>"
        + "<table><tr><td class=n><a href=/search?q=link:example.com&amp;start=10>"
        + "<img src=nav_next.gif></a></td></tr></table></body></html>";

    /**
     * Needs a public class of that name in this package with a no-argument constructor; otherwise
     * Class.forName or newInstance throws and the test fails.
     */
    private ISearchEngine createEngine(String name) throws Exception
    {
        return (ISearchEngine) Class.forName("com.evdevel.linkmanager.searchengine." + name).newInstance();
    }

    @Test
    public void engineBuildsQueryAndParsesResultPage() throws Exception
    {
        ISearchEngine engine = createEngine("Google");
        assertEquals("Google", engine.GetName());
        assertTrue(engine.GetSubSearchEngineList().contains("Google"));

        // The link query for the domain, first result page.
        URL query = engine.GetQueryURL("example.com", 0, "Google");
        assertEquals("http://www.google.com/search?q=link:example.com&ie=utf-8&oe=utf-8", query.toString());

        ArrayList urls = new ArrayList();
        HashSet unique = new HashSet();
        // Results are appended to urls in page order, and the set is passed along with them to the
        // parser.
        engine.GetURLsFromPage(kResultPage, urls, unique, "Google");
        // the redirect is unwrapped and decoded twice; the repeated result is kept once
        assertEquals(Arrays.asList("http://partner.example.org/links.html", "http://blog.example.net/a+b.html"), urls);

        String next = engine.GetNext(kResultPage, "Google");
        assertEquals("http://www.google.com/search?q=link:example.com&start=10", next);
        // The thousands separator is dropped: "1,230" reads as 1230.
        assertEquals(1230, engine.ExtractResultsFromPage(kResultPage, "Google"));
        // Two results and a next link: not the last page.
        assertFalse(engine.IsLastPage(urls.size(), next, "Google", true));
    }

    @Test
    public void resultPageWithoutResultsButWithNextPageIsAnError() throws Exception
    {
        ISearchEngine engine = createEngine("Google");
        // Zero results and an empty next link: the page is the last one, with no exception.
        assertTrue(engine.IsLastPage(0, "", "Google", false));
        try
        {
            // Zero results while a next link exists must throw; reaching fail means no exception
            // came.
            engine.IsLastPage(0, "http://www.google.com/search?q=x&start=10", "Google", true);
            fail("a next page without results must be an error");
        }
        catch (Exception expected)
        {
        }
    }

    /** Job 13: a keyword search is built from the prospects wizard's settings of the engine. */
    @Test
    public void keywordQueryCarriesTheWizardSettings() throws Exception
    {
        ISearchKeyword engine = (ISearchKeyword) createEngine("Google");
        HashMap settings = new HashMap();
        settings.put(Integer.valueOf(0), new SEParameter(1, ""));              // exact phrase
        settings.put(Integer.valueOf(1), new SEParameter(1, ""));              // in the title
        settings.put(Integer.valueOf(2), new SEParameter(1, " example.org ")); // not from the domain
        SELangCountryParam place = new SELangCountryParam();
        place.SetSearchInCoutry(true);
        place.SetSearchCountry("de");
        place.SetSearchInLanguage(true);
        place.SetSearchLang("de");
        // The language and country settings go under LANG_SEARCH in the same map as the numbered
        // parameters.
        settings.put(ISearchInLangCountry.LANG_SEARCH, place);

        // the language wins over the country
        assertEquals("http://www.google.com/search?&ie=utf-8&oe=utf-8&as_ft=i&as_qdr=all&as_eq=&as_q=&as_oq="
                + "&as_epq=link+exchange&as_occt=title&as_dt=e&as_sitesearch=example.org&hl=de",
                engine.GetQuery("link exchange", "Google", settings, 0).toString());
        // With the language off, the country takes effect: "cr=countryDE" is appended with its "="
        // encoded as %3D.
        place.SetSearchInLanguage(false);
        assertTrue(engine.GetQuery("link exchange", "Google", settings, 0).toString().endsWith("&meta=cr%3DcountryDE"));
    }

    /** Job 13: an ordinary keyword search after a Japanese one is encoded and declared as utf-8 again. */
    @Test
    public void anOrdinaryQueryAfterAJapaneseOneIsUtf8() throws Exception
    {
        ISearchKeyword engine = (ISearchKeyword) createEngine("Google");
        HashMap settings = new HashMap();
        // Mode 2 for parameters 0 to 2 puts the words into as_oq instead of as_epq, as the
        // expected URL below shows.
        for (int i = 0; i < 3; i++)
            settings.put(Integer.valueOf(i), new SEParameter(2, ""));
        SELangCountryParam japanese = new SELangCountryParam();
        japanese.SetSearchInLanguage(true);
        japanese.SetSearchLang("ja");
        settings.put(ISearchInLangCountry.LANG_SEARCH, japanese);
        // A Japanese language search declares Shift-JIS input.
        assertTrue(engine.GetQuery("links", "Google", settings, 0).toString().contains("&ie=Shift-JIS"));
        // Dropping the language setting must bring utf-8 back: "é" is encoded as its two UTF-8
        // bytes, %C3%A9.
        settings.remove(ISearchInLangCountry.LANG_SEARCH);
        assertEquals("http://www.google.com/search?&ie=utf-8&oe=utf-8&as_ft=i&as_qdr=all&as_eq=&as_q=&as_epq=&as_oq=caf%C3%A9&as_occt=body",
                engine.GetQuery("caf\u00e9", "Google", settings, 0).toString());
    }

    /** Job 6: a search limited to Germany reads the next result page from the German "Next" link. */
    @Test
    public void germanSearchFindsTheNextPage() throws Exception
    {
        ISearchEngine engine = createEngine("Hotbot");
        HashMap settings = new HashMap();
        settings.put(Integer.valueOf(0), new SEParameter(0, ""));
        settings.put(Integer.valueOf(1), new SEParameter(0, ""));
        SELangCountryParam place = new SELangCountryParam();
        place.SetSearchInCoutry(true);
        place.SetSearchCountry("de");
        // The query's URL is not checked; the call is made so the engine has run a Germany-limited
        // search before its next page is read.
        settings.put(ISearchInLangCountry.LANG_SEARCH, place);
        ((ISearchKeyword) engine).GetQuery("widgets", "Hotbot", settings, 0);
        String page = "<html><body><a href=\"cgi-bin/pursuit?query=widgets&amp;cat=de&amp;first=11\" class=\"nav\">Vorw&auml;rts</a></body></html>";
        assertEquals("http://www.hotbot.com/cgi-bin/pursuit?query=widgets&cat=de&first=11", engine.GetNext(page, "Hotbot"));
    }
}
