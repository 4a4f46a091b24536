package com.evdevel.keywordanalyzer;

import java.awt.Color;
import java.util.ArrayList;

/**
 * A target website of the keyword analysis: its domain, its database id (Integer.MIN_VALUE until
 * it is saved), the list of its pages (WebsiteURL), and the colour and index of the target domain.
 */
public class Website
{
	private String domain;
	private int id;
	private ArrayList urls;
	private Color color;
	private int index;

	public Website(String domain, int id, ArrayList urls, Color color, int index)
	{
		this.domain = domain;
		this.id = id;
		this.urls = urls == null ? new ArrayList() : urls;
		this.color = color;
		this.index = index;
	}

	public String GetDomain()
	{
		return domain;
	}

	public int GetId()
	{
		return id;
	}

	public void SetID(int id)
	{
		this.id = id;
	}

	/** The pages of the site, WebsiteURL objects. */
	public ArrayList GetURLs()
	{
		return urls;
	}

	public Color GetColor()
	{
		return color;
	}

	public int GetIndex()
	{
		return index;
	}

	/** The domain, as the site's trees show it. */
	public String toString()
	{
		return domain;
	}
}
