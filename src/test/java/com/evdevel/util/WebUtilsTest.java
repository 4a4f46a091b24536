/*
 * Pins how DomainParser and WebUtils handle URLs. A URL splits into a lower-cased domain that
 * keeps its port and a path without its leading slash, and parsers built three ways compare equal.
 * Relative links join their page. Meta values, the charset, e-mail addresses and contact links are
 * pulled from page text while comments and scripts are ignored. Each test builds its input inline
 * and checks exact strings.
 */
package com.evdevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.MalformedURLException;

import org.junit.Test;

/**
 * URLs are split into domain and path the way the tables store them: the path without its
 * leading "/", "" for the domain itself.
 */
public class WebUtilsTest
{
	@Test
	public void urlsSplitIntoDomainAndPath() throws MalformedURLException
	{
		// The host is lowered but the port stays in the domain. getPath keeps the query,
		// getRawPath drops it, and the depth is 2 for dir/page.html.
		DomainParser page = new DomainParser("http://WWW.Example.org:8080/dir/page.html?x=1");
		assertEquals("www.example.org:8080", page.getDomain());
		assertEquals("dir/page.html?x=1", page.getPath());
		assertEquals("dir/page.html", page.getRawPath());
		assertEquals(2, page.getPathDepth());
		assertEquals("http://www.example.org:8080/dir/page.html?x=1", page.getUrl());

		// Three ways of naming the bare domain must compare equal: path "/" with a separate
		// domain, a URL with no path, and the stored form with a trailing slash given to the
		// constructor that takes a boolean.
		DomainParser root = new DomainParser("/", "example.org");
		assertTrue(root.isDomainOnly());
		assertEquals(new DomainParser("http://example.org"), root);
		assertEquals(new DomainParser("example.org/", true), root);

		assertEquals("example.org", WebUtils.GetDomain("https://user@example.org/a/b"));
		assertEquals("a/b", WebUtils.GetURLWithoutDomain("https://example.org/a/b"));
		assertEquals("docs/page", WebUtils.TrimStringSlashes("//docs/page//"));
	}

	/**
	 * The one-argument constructor throws MalformedURLException when the text has no protocol.
	 */
	@Test(expected = MalformedURLException.class)
	public void aUrlWithoutProtocolIsRefused() throws MalformedURLException
	{
		new DomainParser("example.org/page");
	}

	@Test
	public void linksJoinTheirPage()
	{
		// An absolute path replaces the page's whole path, a relative one replaces only its last
		// segment, and a link with its own protocol is kept as it is.
		assertEquals("http://example.org/about.html", WebUtils.CombineURLandDomain("/about.html", "http://example.org/dir/index.html"));
		assertEquals("http://example.org/dir/about.html", WebUtils.CombineURLandDomain("about.html", "http://example.org/dir/index.html"));
		assertEquals("http://other.org/x", WebUtils.CombineURLandDomain("http://other.org/x", "http://example.org/"));
		// a stored path joins its domain with one "/"
		assertEquals("example.org/dir/page", WebUtils.CombineURLandDomain("dir/page", "example.org"));
		// A null link gives back the domain unchanged.
		assertEquals("example.org", WebUtils.CombineURLandDomain(null, "example.org"));
	}

	@Test
	public void aStoredPathWhoseQueryHoldsAUrlKeepsItsDomain()
	{
		assertEquals("example.org", WebUtils.GetDomain("example.org/go?to=http://other.org/x"));
		assertEquals("go?to=http://other.org/x", WebUtils.GetURLWithoutDomain("example.org/go?to=http://other.org/x"));
	}

	@Test
	public void aLinkJoinsTheFolderOfAPageWithoutProtocol()
	{
		// As with a full URL, index.html is dropped and the link joins its folder, here for a page
		// stored without a protocol.
		assertEquals("example.org/dir/about.html", WebUtils.CombineURLandDomain("about.html", "example.org/dir/index.html"));
	}

	@Test
	public void pageTextIsCleaned()
	{
		// The comment and the script each hold a link that must not be found, so contact.html is
		// the only contact page expected.
		String page = "<html><head><meta name=\"keywords\" content=\"seo, links\"><meta charset=\"utf-8\"></head>"
			+ "<!-- <a href=\"hidden.html\">x</a> --><script>var a='<a href=\"s.html\">';</script>"
			+ "<body>Mail <b>info@example.org</b> &amp; <a href='contact.html'>Contact us</a></body></html>";
		assertEquals("seo, links", WebUtils.GetMeta("keywords", page));
		assertEquals("utf-8", WebUtils.GetCharsetFromPage(page));
		// The address inside the b tag is found once, and the result prints as a one-element list.
		assertEquals("[info@example.org]", WebUtils.ExtractEmails(new StringBuffer(page)).toString());
		assertEquals("[http://example.org/contact.html]",
			WebUtils.ExtractContactPages(page, new String[] { "contact" }, "http://example.org/index.html").toString());
		// Only the body is cleaned, so the head's meta text stays out. Comments and scripts are
		// removed before the tags, and then &amp; becomes &.
		assertEquals("Mail info@example.org & Contact us",
			WebUtils.ReplaceHTMLSpecialEntities(WebUtils.RemoveTags(WebUtils.RemoveCommentsAndScripts(page.substring(page.indexOf("<body>"))))));
		// An upper-case extension is still caught, while the dot in the folder name v1.2 does not
		// count as one.
		assertTrue(WebUtils.HasIllegalExtension("http://example.org/logo.PNG"));
		assertFalse(WebUtils.HasIllegalExtension("http://example.org/v1.2/page"));
	}
}
