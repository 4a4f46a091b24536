package com.evdevel.keywordanalyzer;

/**
 * A page of a target website: its path on the site's domain and its database id
 * (Integer.MIN_VALUE until it is saved).
 */
public class WebsiteURL
{
	private String url;
	private int id;
	/** The domain of the page's site, set by the views that list pages of several sites. */
	private String domain;

	public WebsiteURL(String url, int id)
	{
		this.url = url;
		this.id = id;
	}

	/** The path of the page, without the domain. */
	public String GetURL()
	{
		return url;
	}

	public String GetDomain()
	{
		return domain;
	}

	public void SetDomain(String domain)
	{
		this.domain = domain;
	}

	public int GetId()
	{
		return id;
	}

	/** The path, as the site's trees show it and the comparators sort it. */
	public String toString()
	{
		return url;
	}
}
