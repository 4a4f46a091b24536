package com.evdevel.linkmanager.db;

import java.io.Serializable;

public class LinkCategory implements Serializable
{
	public static final long serialVersionUID = 1111111;
	
	/**
	 * Negative marker IDs, boxed as Integer. Compare them with equals, because GetID returns an
	 * Integer.
	 */
	public static final Integer kAllID = -1;
	public static final Integer kAnyID = -2;
	public static final Integer kNoneID = -3;
	
	/**
	 * SetID changes equals and hashCode. Change it only while the category is not a key in a
	 * hashed collection.
	 */
	private Integer mID;
	private String mName;
	private String mTitle;
	private String mDescription;
	private String mPageFile; //the page file where this category should appear
	private int mPriority; //the priority of this category
	private boolean mDeleted = false;
	
	/**
	 * Constructor for a links category object
	 * 
	 * @param id, Integer
	 * @param name, String
	 * @param title, String
	 * @param description, String
	 * @param pageFile, String
	 * @param priority, int
	 */
	public LinkCategory(Integer id,
					    String name,  
					    String title,
					    String description,					    
					    String pageFile, int priority)
	{
		mID = id;
		mName = name;
		mTitle = title;
		mDescription = description;		
		mPageFile = pageFile;
		mPriority = priority;
	
	}
	
	/**
	 * Gets the current object description
	 * 
	 * @return mDescription, String
	 */
	public String GetDescription()
	{
		return mDescription;
	}

	/**
	 * Sets the text description for the current object
	 * 
	 * @param inValue, String
	 */
	public void SetDescription(String inValue)
	{
		mDescription = inValue;
	}

	/**
	 * @return Returns the id.
	 */
	public Integer GetID()
	{
		return mID;
	}
	/**
	 * @param id The id to set.
	 */
	public void SetID(Integer id)
	{
		this.mID = id;
	}
	/**
	 * @return Returns the name.
	 */
	public String GetName()
	{
		return mName;
	}
	/**
	 * @param name The name to set.
	 */
	public void SetName(String name)
	{
		this.mName = name;
	}
	/**
	 * @return Returns the pageFile.
	 */
	public String GetPageFile()
	{
		return mPageFile;
	}
	/**
	 * @param pageFile The pageFile to set.
	 */
	public void SetPageFile(String pageFile)
	{
		this.mPageFile = pageFile;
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
	 * @return Returns the title.
	 */
	public String GetTitle()
	{
		return mTitle;
	}
	/**
	 * @param title The title to set.
	 */
	public void SetTitle(String title)
	{
		this.mTitle = title;
	}
	
	/**
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 * 
	 * Two links categories are the same if their IDs are equal. This is used when for example this category is searched 
	 * in an array and this method reports if this primitive exactly matches a category or not
	 * 
	 * @param obj an object to compare to 
	 * @return true if both objects have the same ID or false otherwise or obj parameter is null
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
		
		LinkCategory lc = (LinkCategory)obj;
		// Equality rests on the ID alone. Two categories with null IDs are equal, whatever their
		// names.
		return       (mID == null && lc.mID == null)
				  ||
		          (mID != null && lc.mID != null && mID.compareTo(lc.mID) == 0);		
	}
	
	/**
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	
	public int hashCode()
	{
		int result = 7;        
        // Example: ID 5 gives 31*7+5 = 222, and a null ID gives 217.
        result = 31 * result + (mID == null ? 0 : mID.hashCode());
        return result;
	}
	
	public boolean IsDeleted()
	{
	    return mDeleted;
	}
	
	public void Delete()
	{
	    // Only sets a flag. The category keeps its ID, so it still equals any other category with
	    // that ID.
	    mDeleted = true;
	}
	
	public String toString()
	{
	    return mName;
	}
}
