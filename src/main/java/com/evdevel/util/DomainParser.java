package com.evdevel.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A URL split into its protocol, domain (host, with the port when one is given) and path (what
 * follows the domain and its "/", as the tables store it; "" for the domain itself). Domains are kept in lower
 * case. Two parsers are equal when their full URLs are.
 */
public class DomainParser
{
	private String protocol;
	private String domain;
	private String path;

	/** Parses a full URL; one without a protocol is malformed. */
	public DomainParser(String url) throws MalformedURLException
	{
		parse(url);
	}

	/** Parses a URL; with addProtocol, one without a protocol is taken as http. */
	public DomainParser(String url, boolean addProtocol) throws MalformedURLException
	{
		parse(addProtocol && url != null && !WebUtils.HaveProtocol(url.trim()) ? "http://" + url : url);
	}

	/** The URL of a path on a domain; the domain may carry its protocol. */
	public DomainParser(String path, String domain) throws MalformedURLException
	{
		String base = domain == null ? "" : domain.trim();
		if (base.indexOf("://") == -1)
			base = "http://" + base;
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		String p = path == null ? "" : path.trim();
		if (p.length() > 0 && !p.startsWith("/"))
			p = "/" + p;
		parse(base + p);
	}

	/** The URL of a path (null for the domain itself) on a domain, with the given protocol. */
	public DomainParser(String protocol, String path, String domain) throws MalformedURLException
	{
		this(path, (protocol == null || protocol.length() == 0 ? "http" : protocol) + "://" + WebUtils.GetURLWithoutProtocol(domain == null ? "" : domain.trim()));
	}

	private void parse(String url) throws MalformedURLException
	{
		if (url == null)
			throw new MalformedURLException("null URL");
		URL u = new URL(url.trim());
		if (u.getHost() == null || u.getHost().length() == 0)
			throw new MalformedURLException("no domain in " + url);
		// a host name (letters, digits, "-", "_" and dots) or an IPv6 address in brackets
		if (!u.getHost().matches("[\\p{L}\\p{N}._-]+|\\[[0-9A-Fa-f:.]+\\]"))
			throw new MalformedURLException("no host name in " + url);
		protocol = u.getProtocol().toLowerCase();
		domain = u.getHost().toLowerCase() + (u.getPort() != -1 ? ":" + u.getPort() : "");
		path = u.getFile() + (u.getRef() != null ? "#" + u.getRef() : "");
		if (path.startsWith("/"))
			path = path.substring(1);
	}

	public String getProtocol()
	{
		return protocol;
	}

	/** The protocol name, as the referrer tables store it. */
	public String getProtocolCode()
	{
		return protocol;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getHost()
	{
		return domain;
	}

	public String GetHost()
	{
		return domain;
	}

	public String getDomainName()
	{
		return domain;
	}

	/** The path after the domain and its "/", "" for the domain itself. */
	public String getPath()
	{
		return path;
	}

	public String getURLPath()
	{
		return path;
	}

	/** The path without its query and fragment. */
	public String getRawPath()
	{
		int end = path.length();
		int q = path.indexOf('?');
		int h = path.indexOf('#');
		if (q != -1)
			end = q;
		if (h != -1 && h < end)
			end = h;
		return path.substring(0, end);
	}

	/** True when the URL names the domain alone. */
	public boolean isDomainOnly()
	{
		return path.length() == 0;
	}

	public boolean hasNoPath()
	{
		return isDomainOnly();
	}

	public boolean isRoot()
	{
		return isDomainOnly();
	}

	/** The number of path segments: 0 for the domain itself, 2 for "a/b.html". */
	public int getPathDepth()
	{
		int depth = 0;
		String[] parts = getRawPath().split("/");
		for (int i = 0; i < parts.length; i++)
			if (parts[i].length() > 0)
				depth++;
		return depth;
	}

	/** True when the domain is an IPv4 address. */
	public boolean isIp()
	{
		String host = domain.indexOf(':') != -1 ? domain.substring(0, domain.indexOf(':')) : domain;
		return host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
	}

	/** protocol://domain */
	public String getHostUrl()
	{
		return protocol + "://" + domain;
	}

	/** The full URL: protocol://domain/path */
	public String getUrl()
	{
		return getHostUrl() + "/" + path;
	}

	public String getURL()
	{
		return getUrl();
	}

	public String GetURL()
	{
		return getUrl();
	}

	public String getFullUrl()
	{
		return getUrl();
	}

	public String GetFullURL()
	{
		return getUrl();
	}

	public String getUrlString()
	{
		return getUrl();
	}

	public String toURLString()
	{
		return getUrl();
	}

	public String toUrlString()
	{
		return getUrl();
	}

	public String getAddress()
	{
		return getUrl();
	}

	/** domain/path without the protocol, as lists show it. */
	public String GetDisplayText()
	{
		return domain + "/" + path;
	}

	/** domain/path, as a search engine's site filter takes it (see GetDisplayText). */
	public String getSiteFilter()
	{
		return GetDisplayText();
	}

	public boolean equals(Object o)
	{
		return o instanceof DomainParser && ((DomainParser) o).getUrl().equals(getUrl());
	}

	public int hashCode()
	{
		return getUrl().hashCode();
	}

	public String toString()
	{
		return getUrl();
	}
}
