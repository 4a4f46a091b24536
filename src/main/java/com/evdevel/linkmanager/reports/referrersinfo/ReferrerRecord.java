/*
 * Holds one referrer row for the report: its URL, IP, page title, meta keywords and description,
 * referrer category, link-category tags and rank. All values are set once in the constructor and
 * read back through getters, since the class has no setters.
 */
package com.evdevel.linkmanager.reports.referrersinfo;

import com.evdevel.linkmanager.db.ReferrerCategory;

import java.util.ArrayList;

/**
 * Holds the information about a GatheredURL refferer
 */
public class ReferrerRecord
{
	/**
	 * The title comes third in the parameter list, before keywords and description. A negative
	 * rank is later shown by the writers as "n.a".
	 */
	public ReferrerRecord(				
				String url, 
				String ip, 
				String title,
				String keywords,
				String description,
				ReferrerCategory category,
				ArrayList tags, int rank)
	{
		this.url = url;
		this.ip = ip;
		this.keywords = keywords;
		this.description = description;
		this.category = category;
		// The caller's list of LinkCategoryTag elements is kept as the same object, so later
		// changes to that list show up in getTags().
		this.tags = tags;
		this.title = title;
		this.rank = rank;
	}

	public int getRank()
	{
		return rank;
	}

	public String getUrl()
	{
		return url;
	}

	public String getIp()
	{
		return ip;
	}

	public String getKeywords()
	{
		return keywords;
	}

	public String getDescription()
	{
		return description;
	}

	public ReferrerCategory getCategory()
	{
		return category;
	}

	public ArrayList getTags()
	{
		return tags;
	}

	public String getTitle()
	{
		return title;
	}

	// Member variables
	private String url;
	private String ip;
	private String keywords;
	private String description;
	private ReferrerCategory category;
	private ArrayList tags;
	private String title;
	private int rank;
}
