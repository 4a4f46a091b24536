package com.evdevel.linkmanager.db;

import java.io.Serializable;

public class LinkCategoryItem implements Serializable
{
    public static final long serialVersionUID = 1111111;
    
	/**
	 * Both IDs feed hashCode. Change them only while the item is not a key in a hashed collection.
	 */
	private Integer mURLID;
	private Integer mLinkCategoryID;
	private int mPriority;
	private String mLinkText;    
	private String mDescription;

	/**
	 * Basic constructor for a Link Category item object. This will represent a link
	 * entity associated with a category. Null texts are stored as empty strings.
	 * 
	 * @param urlID, Integer
	 * @param linkCategoryID Integer
	 * @param priority, int
	 * @param inLinkText, String
	 * @param description, String
	 */
	public LinkCategoryItem(Integer urlID, Integer linkCategoryID, int priority, String inLinkText, String description)
	{
		mURLID = urlID;
		mLinkCategoryID = linkCategoryID;		
		mPriority = priority;
		// The setters keep the same rule, so GetLinkText and GetDescription never return null.
		mLinkText = ( inLinkText == null ? "" : inLinkText );
		mDescription = ( description == null ? "" : description );
	}

	/**
	 * Gets this LinkCategoryItem description
	 * 
	 * @return mDescription, String
	 */
	public String GetDescription()
	{
		return mDescription;
	}
	
	/**
	 * Sets the description for the current item.
	 * 
	 * @param inDescription, String
	 */
	public void SetDescription(String inDescription)
	{
		mDescription = (inDescription == null ? "" : inDescription);
	}


	/**
	 * @return Returns the linkCategoryID.
	 */
	public Integer GetLinkCategoryID()
	{
		return mLinkCategoryID;
	}
	/**
	 * @param linkCategoryID The linkCategoryID to set.
	 */
	public void SetLinkCategoryID(Integer linkCategoryID)
	{
		this.mLinkCategoryID = linkCategoryID;
	}
	/**
	 * Returns the link text representing the current parameter
	 * 
	 * @return mLinkText, String
	 */
	public String GetLinkText()
	{
		return mLinkText;
	}
	
	/**
	 * Sets the link text for the current item
	 * 
	 * @param inLinkText, String
	 */
	public void SetLinkText(String inLinkText)
	{
		mLinkText = inLinkText == null ? "" : inLinkText;
	}
	
	
	/**
	 * @return Returns the priority.
	 */
	public int GetPriority()
	{
		return mPriority;
	}
	/**
	 * @param priority The priority to set.
	 */
	public void SetPriority(int priority)
	{
		this.mPriority = priority;
	}
	/**
	 * @return Returns the URLID.
	 */
	public Integer GetURLID()
	{
		return mURLID;
	}
	/**
	 * @param urlID The URLID to set.
	 */
	public void SetURLID(Integer urlID)
	{
		this.mURLID = urlID;
	}
	
	/**
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 * 
	 * Two link category items are the same if their URL IDs are equal (or both null) and their link category IDs
	 * are equal (or both null).
	 * 
	 * @param obj an object to compare to 
	 * @return true if the above holds, false otherwise or if obj parameter is null
	 */
	
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if ((obj == null) || (obj.getClass() != this.getClass()))
		{
			return false;
		}
		
		LinkCategoryItem lci = (LinkCategoryItem)obj;
		// Both matches are needed. Items for different URLs in the same category are not equal, so
		// ArrayList.contains and indexOf find only the item with the same category and URL.
		return        ((mURLID == null && lci.mURLID == null)
				       ||
		              (mURLID != null && lci.mURLID != null && mURLID.compareTo(lci.mURLID) == 0))
		               && 
		              ((mLinkCategoryID == null && lci.mLinkCategoryID == null)
				       ||
		              (mLinkCategoryID != null && lci.mLinkCategoryID != null && mLinkCategoryID.compareTo(lci.mLinkCategoryID) == 0));		
	}	
	
	/**
	 * 
	 * @see java.lang.Object#hashCode()
	 */	
	public int hashCode()
	{
		int result = 7;
		// Example: category 2 and URL 3 give 31*7+2 = 219, then 31*219+3 = 6792. Nulls add 0.
		result = 31 * result + (mLinkCategoryID == null ? 0 : mLinkCategoryID.hashCode());
		result = 31 * result + (mURLID == null ? 0 : mURLID.hashCode());
		
		return result;
	}
	
	
}
