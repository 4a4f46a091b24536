package com.evdevel.util.moz;

/**
 * One link the SEOmoz links service lists: the page it stands on, without protocol.
 */
public class MozLink
{
	private final String url;

	public MozLink(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}
}
