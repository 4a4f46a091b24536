/*
 * Tests search-engine classes of this package through ISearchEnginePageN and their page readers.
 * pageUrl creates an engine from its class name and builds the URL of a given result page for
 * "java tutorial", with a sub-engine name that chooses the country site. Other tests check the
 * parameters a POST engine sends, the flag ExtractURLsFromPage returns when there is no next-page
 * link, and the charset each Baidu sub-engine reads its pages in. The first test runs the example
 * program and checks its printed lines.
 */
package com.evdevel.awebrank.searchengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import com.evdevel.awebrank.searchengine.example.RankCheckExample;

/**
 * Job 24: a rank-check engine of package com.evdevel.awebrank.searchengine, created by class name as the README's example
 * creates it, builds the query URLs of a keyword and reads a saved result page.
 */
public class RankCheckEngineTest
{
    @Test
    public void theExampleBuildsTheQueryUrlsAndReadsTheSavedPage() throws Exception
    {
        // System.out is replaced to capture what the example prints; the finally block restores
        // it, so a failing example does not leave later output going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            RankCheckExample.main(new String[] { "Baidu", "java tutorial", "examples/baidu.html" });
        } finally {
            System.setOut(out);
        }
        // Decoded in UTF-8, the charset the capturing PrintStream wrote in.
        String text = printed.toString("UTF-8");
        // The first query asks for 100 results (rn=100), while the page-2 URL asks for 10 with
        // pn=10, an offset of ten results.
        assertTrue(text, text.contains("Query URL: http://www.baidu.com/s?wd=java+tutorial&cl=3&rn=100\n"));
        assertTrue(text, text.contains("Page 2 URL: http://www.baidu.com/s?wd=java+tutorial&cl=3&rn=10&pn=10\n"));
        assertTrue(text, text.contains("1. http://www.example.com/java/tutorial.html\n2. http://example.org/learn-java/\n"));
        assertTrue(text, text.contains("Next page: http://www.baidu.com/s?wd=java+tutorial&pn=10&rn=10\n"));
    }

    @Test
    public void countryEnginesBuildOneWellFormedQuery() throws Exception
    {
        // The sub-engine name chooses the country domain and language parameters; a page-1 URL
        // carries no start offset.
        assertEquals("http://www.google.cn/search?q=java+tutorial&ie=UTF-8&oe=UTF-8&num=10&hl=zh-CN&lr=",
                pageUrl("Google", 1, "Google.cn").toString());
        assertEquals("http://www.google.co.ma/search?q=java+tutorial&ie=UTF-8&oe=UTF-8&hl=ar&btnG=%D8%A8%D8%AD%D8%AB+Google%E2%80%8F&meta=&num=10",
                pageUrl("Google", 1, "Google.ma.ma").toString());
        assertEquals("http://www.google.co.uk/search?q=java+tutorial&ie=UTF-8&oe=UTF-8&num=10&hl=en",
                pageUrl("Google", 1, "Google.co.uk").toString());
        // With n=10 per page, page 2 starts at b=11, the first result after results 1 to 10:
        // (2-1)*10+1 = 11.
        assertEquals("http://malaysia.search.yahoo.com/search?p=java+tutorial&ei=UTF-8&fr=sfp&iscqry=&y=All+the+Web&y=i&n=10&b=11",
                pageUrl("Yahoo", 2, "yahoo.malaysia").toString());
    }

    @Test
    public void espottingPostsTheRequestedPage() throws Exception
    {
        Espotting e = new Espotting();
        // The URL holds no query string, so the page number travels as the POST parameter "Page",
        // read after the URL is built.
        URL url = e.GetQueryURLForPageN(new Query("java tutorial"), 2, "Espotting.es");
        assertEquals("http://www.miva.com/es/content/search/results.asp", url.toString());
        assertEquals("2", e.GetPostParameters().get("Page"));
    }

    @Test
    public void pageTwoUrlsKeepOneQueryString() throws Exception
    {
        assertEquals("http://www.netfinder.co.nz/index.asp?PageNo=2&keywords=java+tutorial", pageUrl("Netfinder", 2, "Netfinder").toString());
        assertEquals("http://www.stumbleupon.com/tag/java+tutorial?stq=10", pageUrl("Stumbleupon", 2, "Stumbleupon").toString());
        for (String engine : new String[] { "Takitudo", "Centrum" }) {
            String url = pageUrl(engine, 2, engine).toString();
            // indexOf and lastIndexOf agree only when the URL has at most one '?' (both are -1
            // when it has none).
            assertEquals(url, url.indexOf('?'), url.lastIndexOf('?'));
        }
    }

    @Test
    public void technoratiLastPageFollowsTheNextLink() throws Exception
    {
        String page = "<html><a rel=\"bookmark\" class=\"url\" href=\"http://blog.example.com/java\">x</a>\n";
        // The same result link is read both times; false means a next-page link was found, and
        // true means this is the last page.
        assertEquals(false, new Technorati().ExtractURLsFromPage(page + "<a href=\"/search/java?start=10\">next</a>", new ArrayList(), "Technorati"));
        assertEquals(true, new Technorati().ExtractURLsFromPage(page, new ArrayList(), "Technorati"));
    }

    @Test
    public void lastPageFollowsTheNextLink() throws Exception
    {
        String abacho = "<html><a href=\"?q=java&amp;StartCounter=13\"><img src=\"http://imageserver.abacho.com/relaunch082005/layouts/blaettern_ergebnisseite/b_erg_next.gif\"></a>";
        assertEquals(false, new Abacho().ExtractURLsFromPage(abacho, new ArrayList(), "Abacho.de"));
        // A page with neither results nor a next link is also taken as the last page.
        assertEquals(true, new Abacho().ExtractURLsFromPage("<html>", new ArrayList(), "Abacho.de"));
        String entireweb = "<html><a valign=\"top\" class=\"url\" href=\"http://www.example.com/java\">x</a>";
        assertEquals(false, new Entireweb().ExtractURLsFromPage(entireweb + "<a href=\"/query?q=java&of=10\">Next</a>", new ArrayList(), "Entireweb"));
        assertEquals(true, new Entireweb().ExtractURLsFromPage(entireweb, new ArrayList(), "Entireweb"));
        String furl = "<html><div class='item-header'> <h3> <a href=\"http://www.example.com/java\">x</a>";
        assertEquals(false, new Furl().ExtractURLsFromPage(furl + "<a href=\"/search?keyword=java&pos=26\">Next</a>", new ArrayList(), "Furl"));
        assertEquals(true, new Furl().ExtractURLsFromPage(furl, new ArrayList(), "Furl"));
        String mweb = "<html><DIV class=\"searchresults\"><a class=\"titleresult-link\" onmousedown=\"x\" href=\"http://www.example.com/java\" target=\"_self\"></table></DIV>";
        assertEquals(false, new Mweb().ExtractURLsFromPage(mweb + "<a href=\"/search?q=java&p=2\" id=\"pageNavigator_lnkNext\">Next", new ArrayList(), "Mweb"));
        assertEquals(true, new Mweb().ExtractURLsFromPage(mweb, new ArrayList(), "Mweb"));
        String aol = "<html><!--sMSL--><a class=\"find\" href=\"http://www.example.com/java\">x</a><!--eMSL-->";
        assertEquals(false, new AOL().ExtractURLsFromPage(aol + "<a href=\"search?q=java&page=2\"><span class=\"nextRes\">", new ArrayList(), "AOL"));
        assertEquals(true, new AOL().ExtractURLsFromPage(aol, new ArrayList(), "AOL"));
    }

    @Test
    public void baiduPagesAreReadInTheEncodingOfTheirQueries() throws Exception
    {
        Baidu b = new Baidu();
        // The link holds non-ASCII characters, so it survives only if each page is decoded in the
        // charset it was encoded in.
        String link = "<a href=\"http://www.example.cn/\u6559\u7a0b\" target=_blank>";
        ArrayList cn = new ArrayList(), jp = new ArrayList();
        // The Baidu page is encoded in gb2312 and the Baidu.jp page in UTF-8, each behind its own
        // result marker; both must yield the same single link, so each GetEncoding value has to
        // match its page.
        b.GetURLsFromPage(new String(("<td class=f>" + link).getBytes("gb2312"), b.GetEncoding("Baidu")), cn, "Baidu");
        b.GetURLsFromPage(new String(("1.</th>" + link).getBytes("UTF-8"), b.GetEncoding("Baidu.jp")), jp, "Baidu.jp");
        assertEquals(Collections.singletonList("http://www.example.cn/\u6559\u7a0b"), cn);
        assertEquals(cn, jp);
    }

    @Test
    public void thePage2UrlStartsRightAfterTheFirstPage() throws Exception
    {
        // pos=26 follows a first page of 25 results counted from 1, srt=25 is the same start
        // counted from 0, and start=11 and from=11 follow a first page of ten.
        assertEquals("http://www.furl.net/search?enc=UTF-8&chn=front&keyword=java+tutorial&x=0&y=0&pos=26",
                pageUrl("Furl", 2, "Furl").toString());
        assertEquals("http://nzs.resultspage.com/search?w=java+tutorial&srt=25", pageUrl("Nzs", 2, "Nzs").toString());
        assertEquals("http://web.search.naver.com/search.naver?sm=tab_hty&where=site&query=java+tutorial&x=0&y=0&start=11",
                pageUrl("Naver", 2, "Naver").toString());
        assertEquals("http://search.centrum.cz/index.php?from=11&q=java+tutorial&sec=mix&mt=2&offset=3",
                pageUrl("Centrum", 2, "Centrum").toString());
    }

    private URL pageUrl(String engine, int page, String subEngine) throws Exception
    {
        // The engine name is resolved within this package; the class needs a public no-argument
        // constructor, and the cast fails if it does not implement ISearchEnginePageN.
        ISearchEnginePageN e = (ISearchEnginePageN) Class.forName("com.evdevel.awebrank.searchengine." + engine).newInstance();
        return e.GetQueryURLForPageN(new Query("java tutorial"), page, subEngine);
    }
}
