/*
 * Prospect URL that also collects the pages linking to it; AddLinksTo skips a URL already in the
 * list, and GetLinkingURLs returns that same list.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class BacklinkURL extends GatheredProspectURL
{
	public ArrayList mLinkingURLs = new ArrayList();

	public BacklinkURL(String url) throws MalformedURLException
	{
		super(url);
	}
	
	public void AddLinksTo(String url)
	{
		if (!mLinkingURLs.contains(url))
			mLinkingURLs.add(url);
	}
	
	public ArrayList GetLinkingURLs()
	{
		return mLinkingURLs;
	}
}
