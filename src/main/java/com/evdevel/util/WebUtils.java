package com.evdevel.util;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.archive.crawler.datamodel.Robotstxt;

/**
 * URL and HTML helpers: splitting URLs into protocol, domain and path (paths are kept without
 * their leading "/", as the tables store them), cleaning page text, and reading robots.txt.
 */
public class WebUtils
{
	/** Anchors; group 2 is the anchor markup after "<a" up to its closing tag. */
	public static final Pattern ANCHOR_PATTERN = Pattern.compile("<a(\\s)([^>]*>.*?)</a\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * href values, in anchor markup or in the "=..." part after "href" that the link patterns
	 * capture; group 1 in single quotes, group 2 in double quotes or unquoted.
	 */
	public static final Pattern HREF_PATTERN = Pattern.compile("(?:href|^)\\s*=\\s*(?:'([^']*)'|\"?([^\"'\\s>]*)\"?)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	public static final Pattern hrefPattern = HREF_PATTERN;
	public static final Pattern LINK_URL_PATTERN = HREF_PATTERN;

	private static final Pattern META_CHARSET = Pattern.compile("<meta[^>]+charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[a-zA-Z]{2,}");
	private static final String[] kBlackListExtensions = { "jpg", "jpeg", "gif", "png", "bmp", "ico", "svg", "pdf", "zip", "rar", "gz",
		"tar", "exe", "msi", "dmg", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "mp3", "mp4", "avi", "mov", "wmv", "flv", "swf", "css", "js" };
	private static final String[] kUserAgents = {
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0",
		"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15" };
	private static final Random random = new Random();

	// ---- URLs -------------------------------------------------------------------------------

	public static boolean HaveProtocol(String url)
	{
		return url != null && url.matches("(?s)\\w+://.*");
	}

	/** The protocol of a URL, "http" when it names none. */
	public static String GetProtocol(String url)
	{
		if (!HaveProtocol(url))
			return "http";
		return url.substring(0, url.indexOf("://")).toLowerCase();
	}

	public static String GetURLWithoutProtocol(String url)
	{
		if (url == null)
			return null;
		int i = url.indexOf("://");
		return i == -1 || !HaveProtocol(url) ? url : url.substring(i + 3);
	}

	public static String GetURLWithProtocol(String url)
	{
		if (url == null)
			return null;
		return HaveProtocol(url) ? url : "http://" + url;
	}

	/** The domain (host and port) of a URL, with or without its protocol. */
	public static String GetDomain(String url)
	{
		if (url == null)
			return null;
		String s = GetURLWithoutProtocol(url.trim());
		int end = s.length();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '/' || c == '?' || c == '#' || c == '\\')
			{
				end = i;
				break;
			}
		}
		s = s.substring(0, end);
		int at = s.lastIndexOf('@');
		return at == -1 ? s : s.substring(at + 1);
	}

	/** The domain of a URL, in lower case when asked. */
	public static String GetDomain(String url, boolean lowerCase)
	{
		String d = GetDomain(url);
		return lowerCase && d != null ? d.toLowerCase() : d;
	}

	/** The other usual name of a domain: with "www." added or taken away. */
	public static String GetDomainAlias(String domain)
	{
		if (domain == null)
			return null;
		return domain.toLowerCase().startsWith("www.") ? domain.substring(4) : "www." + domain;
	}

	public static String StripWWW(String domain)
	{
		if (domain != null && domain.toLowerCase().startsWith("www."))
			return domain.substring(4);
		return domain;
	}

	/** What follows the domain and its "/", "" for the domain itself. */
	public static String GetURLWithoutDomain(String url)
	{
		if (url == null)
			return null;
		String s = GetURLWithoutProtocol(url.trim());
		int i = s.indexOf('/');
		return i == -1 ? "" : s.substring(i + 1);
	}

	/** The path of a URL on the given domain; a URL on another domain is returned whole. */
	public static String GetLinkWithoutDomain(String url, String domain)
	{
		if (url == null)
			return null;
		String d = GetDomain(url);
		if (domain != null && d != null && !d.equalsIgnoreCase(domain) && HaveProtocol(url))
			return url;
		if (domain != null && !HaveProtocol(url) && !url.toLowerCase().startsWith(domain.toLowerCase()))
			return TrimStringSlashes(url);
		return StripLastSlashes(GetURLWithoutDomain(url));
	}

	/** The URL up to and with the last "/" of its path: the folder a relative link starts from. */
	public static String GetURLPath(String url)
	{
		if (url == null)
			return null;
		String s = GetURLWithoutParams(url);
		int start = s.indexOf("://");
		int slash = s.lastIndexOf('/');
		if (slash <= (start == -1 ? -1 : start + 2))
			return s + "/";
		return s.substring(0, slash + 1);
	}

	public static String GetURLWithoutParams(String url)
	{
		if (url == null)
			return null;
		int i = url.indexOf('?');
		int h = url.indexOf('#');
		if (i == -1 || (h != -1 && h < i))
			i = h;
		return i == -1 ? url : url.substring(0, i);
	}

	public static String RemoveParameters(String url)
	{
		return GetURLWithoutParams(url);
	}

	/** "protocol://domain/path" of a parsed URL. */
	public static String GetURL(DomainParser parser)
	{
		return parser.getUrl();
	}

	/**
	 * A URL or stored path in the form it is connected to and looked up by: trimmed, spaces
	 * encoded. A path stays a path (no protocol is added).
	 */
	public static String GetConnectURL(String url)
	{
		if (url == null)
			return null;
		return url.trim().replace(" ", "%20");
	}

	/** As GetConnectURL, with a protocol, and a "/" after a domain that has no path. */
	public static String GetConnectURLWithDomain(String url)
	{
		String s = GetURLWithProtocol(GetConnectURL(url));
		if (s != null && GetURLWithoutProtocol(s).indexOf('/') == -1)
			s += "/";
		return s;
	}

	public static String GetConnectURLFromDomainAndPath(String domain, String path)
	{
		return GetURLWithProtocol(GetConnectURL(CombineURLandDomain(path, domain)));
	}

	/**
	 * Joins a link to the domain or page it stands on: a link with a protocol is kept; one
	 * starting with "/" goes after the domain; another goes after the folder of a base with a
	 * path, or after the domain. A base without protocol gives a result without one.
	 */
	public static String CombineURLandDomain(String url, String base)
	{
		String u = url == null ? "" : url.trim();
		if (HaveProtocol(u) || base == null)
			return u;
		String b = base.trim();
		if (u.startsWith("//"))
			return GetProtocol(b) + ":" + u;
		String root = (HaveProtocol(b) ? GetProtocol(b) + "://" : "") + GetDomain(b);
		if (u.startsWith("/"))
			return root + u;
		if (u.length() == 0)
			return StripLastSlashes(b);
		String rest = GetURLWithoutDomain(b);
		if (rest.length() > 0)
		{
			try
			{
				String joined = new URL(new URL(GetURLWithProtocol(b)), u).toString();
				return HaveProtocol(b) ? joined : GetURLWithoutProtocol(joined);
			}
			catch (IOException e)
			{
				// joined by hand below
			}
		}
		return root + "/" + u;
	}

	/** As CombineURLandDomain; with addProtocol the result gets "http://" when it has none. */
	public static String CombineURLandDomain(String url, String base, boolean addProtocol)
	{
		String s = CombineURLandDomain(url, base);
		return addProtocol ? GetURLWithProtocol(s) : s;
	}

	public static String EncodeURL(String url)
	{
		if (url == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if (c <= ' ' || c > '~' || c == '"' || c == '<' || c == '>' || c == '\\' || c == '^' || c == '`' || c == '{' || c == '|' || c == '}')
			{
				String part = String.valueOf(c);
				if (Character.isHighSurrogate(c) && i + 1 < url.length() && Character.isLowSurrogate(url.charAt(i + 1)))
				{
					part = url.substring(i, i + 2);
					i++;
				}
				try
				{
					sb.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
				}
				catch (IOException e)
				{
					sb.append(c);
				}
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static String StripLastSlashes(String s)
	{
		if (s == null)
			return null;
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == '/')
			end--;
		return s.substring(0, end);
	}

	/** Cuts the slashes at both ends. */
	public static String TrimStringSlashes(String s)
	{
		if (s == null)
			return null;
		int start = 0;
		while (start < s.length() && s.charAt(start) == '/')
			start++;
		return StripLastSlashes(s.substring(start));
	}

	/** A file name for a URL: its hash, without the sign. */
	public static String GetTrimmedURLHash(String url)
	{
		String s = StripLastSlashes(GetURLWithoutProtocol(url.trim().toLowerCase()));
		return Integer.toString(s.hashCode() & 0x7fffffff);
	}

	/** The C block (first three parts) of an IPv4 address. */
	public static String GetCblock(String ip)
	{
		if (ip == null)
			return null;
		int i = ip.lastIndexOf('.');
		return i == -1 ? ip : ip.substring(0, i);
	}

	public static String GetBlackListExtensions()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < kBlackListExtensions.length; i++)
			sb.append(i == 0 ? "" : ", ").append(kBlackListExtensions[i]);
		return sb.toString();
	}

	/** True when the path of a URL ends with an extension of a file that is no web page. */
	public static boolean HasIllegalExtension(String url)
	{
		if (url == null)
			return false;
		String path = GetURLWithoutParams(url);
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if (dot == -1 || dot < slash || (slash == -1 && !HaveProtocol(url) && path.indexOf('/') == -1 && url.indexOf('/') == -1 && GetDomain(url).equals(path)))
			return false;
		String ext = path.substring(dot + 1).toLowerCase();
		for (int i = 0; i < kBlackListExtensions.length; i++)
			if (kBlackListExtensions[i].equals(ext))
				return true;
		return false;
	}

	public static String GetRandomUserAgent()
	{
		return kUserAgents[random.nextInt(kUserAgents.length)];
	}

	// ---- robots.txt -------------------------------------------------------------------------

	/** Reads the robots.txt of a domain through the proxy settings. */
	public static Robotstxt GetRobots(String domain, ProxySettings proxy) throws IOException
	{
		BufferedReader reader = HttpUtils.readPageSimple(new URL(GetURLWithProtocol(StripLastSlashes(domain)) + "/robots.txt"), 30000, 1, "UTF-8", proxy, GetRandomUserAgent());
		try
		{
			return new Robotstxt(reader);
		}
		finally
		{
			reader.close();
		}
	}

	/** True when robots.txt keeps every robot from the path. */
	public static boolean DoNotAllowSpiderPath(Robotstxt robots, String path)
	{
		if (robots == null)
			return false;
		String p = path == null ? "/" : (path.startsWith("/") ? path : "/" + path);
		return !robots.getDirectivesFor("*").allows(p);
	}

	// ---- HTML -------------------------------------------------------------------------------

	/** The color as six hex digits, "rrggbb". */
	public static String GetHexStringFromColor(Color color)
	{
		return String.format("%06x", color.getRGB() & 0xffffff);
	}

	public static String GetBoldText(String text)
	{
		return "<html><b>" + HtmlEncodeSpecialCharacters(text) + "</b></html>";
	}

	public static String HtmlEncodeSpecialCharacters(String s)
	{
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String XmlEncodeSpecialCharacters(String s)
	{
		if (s == null)
			return null;
		return HtmlEncodeSpecialCharacters(s).replace("'", "&apos;");
	}

	/** Replaces the usual named and numeric character entities by their characters. */
	public static String ReplaceHTMLSpecialEntities(String s)
	{
		if (s == null)
			return null;
		String[][] named = { { "&nbsp;", " " }, { "&lt;", "<" }, { "&gt;", ">" }, { "&quot;", "\"" }, { "&apos;", "'" }, { "&#39;", "'" },
			{ "&copy;", "\u00a9" }, { "&reg;", "\u00ae" }, { "&euro;", "\u20ac" } };
		for (int i = 0; i < named.length; i++)
			s = s.replace(named[i][0], named[i][1]);
		Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			int code;
			try
			{
				code = Integer.parseInt(m.group(2), m.group(1).length() > 0 ? 16 : 10);
				if (!Character.isValidCodePoint(code))
					continue;
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
		}
		m.appendTail(sb);
		return sb.toString().replace("&amp;", "&");
	}

	public static String RemoveCommentsAndScripts(String s)
	{
		if (s == null)
			return null;
		s = s.replaceAll("(?s)<!--.*?-->", "");
		return s.replaceAll("(?is)<script\\b.*?</script\\s*>", "");
	}

	public static String RemoveStyles(String s)
	{
		return s == null ? null : s.replaceAll("(?is)<style\\b.*?</style\\s*>", "");
	}

	public static String RemoveTags(String s)
	{
		return s == null ? null : s.replaceAll("(?s)<[^>]*>", "");
	}

	/** Puts the separator after the tags that end a line or a block: br, p, div, li, tr, headings. */
	public static String ReplaceSentenceEndedTags(String s, String separator)
	{
		if (s == null)
			return null;
		return s.replaceAll("(?i)<(br|/p|/div|/li|/tr|/h[1-6]|/title)\\b[^>]*>", Matcher.quoteReplacement(separator));
	}

	public static String RemoveBreakLines(String s)
	{
		return s == null ? null : s.replaceAll("[\\r\\n]+", " ");
	}

	public static String RemoveQuotes(String s)
	{
		return s == null ? null : s.replace("\"", "").replace("'", "");
	}

	/** Cuts the quotes at the end. */
	public static String StripLastQuotes(String s)
	{
		if (s == null)
			return null;
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == '"' || s.charAt(end - 1) == '\''))
			end--;
		return s.substring(0, end);
	}

	/** The content of the named meta tag, or null. */
	public static String GetMeta(String name, String page)
	{
		if (page == null)
			return null;
		Matcher tags = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(page);
		Pattern nameAttr = Pattern.compile("(?:name|http-equiv)\\s*=\\s*[\"']?" + Pattern.quote(name) + "[\"'\\s/>]", Pattern.CASE_INSENSITIVE);
		Pattern content = Pattern.compile("content\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]*))", Pattern.CASE_INSENSITIVE);
		while (tags.find())
		{
			String tag = tags.group();
			if (nameAttr.matcher(tag).find())
			{
				Matcher c = content.matcher(tag);
				if (c.find())
					return c.group(1) != null ? c.group(1) : (c.group(2) != null ? c.group(2) : c.group(3));
			}
		}
		return null;
	}

	/** True when the robots meta tag of the page says nofollow. */
	public static boolean GetGlobalNoFollow(CharSequence page)
	{
		String robots = GetMeta("robots", page == null ? null : page.toString());
		return robots != null && robots.toLowerCase().indexOf("nofollow") != -1;
	}

	public static boolean StringContainsNoFollow(String s)
	{
		return s != null && s.toLowerCase().matches("(?s).*\\brel\\s*=\\s*[\"']?[^>]*nofollow.*");
	}

	/** The charset the page declares in its meta tags, or null. */
	public static String GetCharsetFromPageWithoutDefault(CharSequence page)
	{
		if (page == null)
			return null;
		Matcher m = META_CHARSET.matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** The charset the page declares, ISO-8859-1 when none. */
	public static String GetCharsetFromPage(CharSequence page)
	{
		String charset = GetCharsetFromPageWithoutDefault(page);
		return charset == null ? "ISO-8859-1" : charset;
	}

	/** The e-mail addresses in a page, each once. */
	public static ArrayList ExtractEmails(CharSequence page)
	{
		LinkedHashSet found = new LinkedHashSet();
		Matcher m = EMAIL.matcher(page);
		while (m.find())
			found.add(m.group().toLowerCase());
		return new ArrayList(found);
	}

	/** The links of a page whose address or text holds one of the keywords, joined to the page's URL. */
	public static ArrayList ExtractContactPages(String page, String[] keywords, String pageUrl)
	{
		LinkedHashSet found = new LinkedHashSet();
		Matcher anchors = ANCHOR_PATTERN.matcher(RemoveCommentsAndScripts(page));
		while (anchors.find())
		{
			String anchor = anchors.group(2);
			Matcher href = HREF_PATTERN.matcher(anchor);
			if (!href.find())
				continue;
			String link = href.group(1) != null && href.group(1).length() > 0 ? href.group(1) : href.group(2);
			if (link == null || link.length() == 0 || link.toLowerCase().startsWith("mailto:") || link.startsWith("#"))
				continue;
			String text = anchor.toLowerCase();
			for (int i = 0; keywords != null && i < keywords.length; i++)
			{
				if (keywords[i] != null && keywords[i].trim().length() > 0 && text.indexOf(keywords[i].trim().toLowerCase()) != -1)
				{
					found.add(CombineURLandDomain(ReplaceHTMLSpecialEntities(link.trim()), pageUrl));
					break;
				}
			}
		}
		return new ArrayList(found);
	}
}
