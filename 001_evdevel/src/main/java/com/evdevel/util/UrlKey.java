package com.evdevel.util;

/**
 * A URL used as a table key; equal when the URLs are.
 */
public class UrlKey
{
	private final String url;

	public UrlKey(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean equals(Object o)
	{
		return o instanceof UrlKey && (url == null ? ((UrlKey) o).url == null : url.equals(((UrlKey) o).url));
	}

	public int hashCode()
	{
		return url == null ? 0 : url.hashCode();
	}

	public String toString()
	{
		return url;
	}
}
