package com.evdevel.linkmanager.reports.referrersinfo;

import com.evdevel.linkmanager.db.LinkCategoryItem;

/**
 * This class represents a LinkCategoryItem tag in the report
 */
public class LinkCategoryTag
{
	/**
	 * Creates a LinkCategoryTag
	 * @param item the item belonging to the tag
	 * @param categoryName the name of item's LinkCategory
	 */
	public LinkCategoryTag(LinkCategoryItem item, String categoryName)
	{
		// The category name is resolved once when the tag is built, so the writers need no
		// category lookup.
		this.item = item;
		this.categoryName = categoryName;
	}
	
	/**
	 * @return Returns the item.
	 */
	public LinkCategoryItem getItem()
	{
		return item;
	}

	/**
	 * @return Returns the categoryName.
	 */
	public String getCategoryName()
	{
		return categoryName;
	}

	// Member variables
	private LinkCategoryItem item;
	private String categoryName;
}
