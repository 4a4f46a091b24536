/*
 * Models a referrer category with a name, color, priority and optional parent. Both equals and
 * hashCode use only the numeric id. Matches decides whether a domain's category passes a category
 * filter and treats the filter as covering its direct children as well. ContainsChild collects
 * those children from the full category list on its first call and caches them. A parent can be
 * given as an id or as a linked object, and the linked object wins when set.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.Application;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.Message;

import java.awt.Color;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class ReferrerCategory implements Serializable {
	
	public final static long serialVersionUID = 1111111L;

	private int mId;
	private String mName;
	private Color mColor;
	private int mPriority;
	private IntHashSet mChildrenCategories;
	private boolean mDeleted = false;
	
	/**
	 * Negative ids are reserved for special categories, so they can't clash with stored ids.
	 */
	public static final int kNewCategoryId = -100;
	/**
	 * A filter with this id matches every domain in Matches.
	 */
	public static final int kAllID = -2;
	public static final int kDefaultCategoryID = -1;
	public static final int kNoParentCategoryID = -3;
	
	/**
	 * Built once at class load with a localized name, priority 12 and no parent.
	 */
	private static final ReferrerCategory kDefautCategory = 
		new ReferrerCategory(kDefaultCategoryID, Message.Arg(Application.ds(), "header.normal"), Color.BLACK, 12, kNoParentCategoryID);
	
	private int mParentId = kNoParentCategoryID;
	private ReferrerCategory mParent;
	
	public static final String kFindLinkPartners = "Found link partners";
	public static final String kFindLinkPartnersByBacklinks = "Found link partners (Competition)";
	public static final String kManuallyAdded = "Manually added";
	public static final String kKeywordSearch = "Keyword/Domain search";
	public static final String kCrawler = "Website Cawler";
	public static final String kGoogleMaps = "Google Maps"; 
	public static final String kWebpageAnalyzer = "Webpage Analyzer";
	public static final String kDomainQuality = "Domain Quality";
	
	public ReferrerCategory(int id, String name, Color color, int priority, int parentId) {
		mId = id;
		mName = name;
		mColor = color;
		mPriority = priority;
		mParentId = parentId;
	}
	
	public static ReferrerCategory GetDefaultCategory() {
		return kDefautCategory;
	}
	
	public Color GetColor() {
		return mColor;
	}
	
	public void SetColor(Color color) {
		mColor = color;
	}
	
	public int GetId() {
		return mId;
	}
	
	public void SetId(int id) {
		mId = id;
	}
	
	public String GetName() {
		return mName;
	}
	
	public void SetName(String name) {
		mName = name;
	}
	
	public int GetPriority() {
		return mPriority;
	}
	
	public void SetPriority(int priority) {
		mPriority = priority;
	}
	
	public int hashCode() {
		return mId;
	}
	
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		
		return mId == ((ReferrerCategory)obj).mId;
	}
	
	public void SetDeleted(boolean deleted) {
		mDeleted = deleted;
	}
	
	public boolean IsDeleted () {
		return mDeleted;
	}
	
	public void SetParentID(int id) {
		mParentId = id;
	}
	
	/**
	 * A parent that points back to this category is reported as no parent, so a category is never
	 * its own child.
	 */
	public int GetParentID() {
		if(mParent != null)
			return mParent.GetId() != mId ? mParent.GetId() : kNoParentCategoryID;
		else
			return mParentId == mId ? kNoParentCategoryID : mParentId;
	}
	
	public String toString()
	{
		return mName;
	}

	public boolean ContainsChild(int categoryId, Vector allCategories) {
		// Only a category with no stored parent id is treated as having children.
		if(mParentId != kNoParentCategoryID)
			return false;
		// Filled on the first call and never refreshed, so categories added or reparented later
		// are not seen by this instance.
		if(mChildrenCategories == null) {
			mChildrenCategories = new IntHashSet();
			for(Iterator itCats = allCategories.iterator() ; itCats.hasNext() ;) {
				ReferrerCategory category = (ReferrerCategory) itCats.next();
				if(category.GetId() != GetId() && category.GetParentID() == GetId())
					mChildrenCategories.add(category.GetId());
			}
		}
		return mChildrenCategories.contains(categoryId);
	}

	/**
	 * Example: with filter id 5 and a domain in category 7 whose parent is 5, the id test fails
	 * and ContainsChild(7) gives true. A domain in the default category is tested by its
	 * defaultCategory argument instead.
	 */
	public static boolean Matches(int categoryIdForDomain, int defaultCategory, ReferrerCategory categoryFilter, Vector allCategories) {
		if(categoryFilter == null || categoryFilter.GetId() == ReferrerCategory.kAllID)
			return true;
		else {
			// If it's not one of the default categories it must be a custom one.
			// Categories can be children of another category,  
			if(categoryIdForDomain != GetDefaultCategory().GetId())
				// Here we'll consider the filter also includes child categories
				// Example: we're filtering by "Advertising" is "Advertising -> Adwords" is also included.
				return categoryIdForDomain == categoryFilter.GetId() || 
						categoryFilter.ContainsChild(categoryIdForDomain, allCategories);
			// Here we'll check for the default category
			else
				return defaultCategory == categoryFilter.GetId() ||
						categoryFilter.ContainsChild(defaultCategory, allCategories);
		}
	}

	public void SetParentReferrerCategory(ReferrerCategory parentCategory) {
		mParent = parentCategory;
	}
	
	public boolean HasParentCategorySet() {
		return mParent != null;
	}
	
	public ReferrerCategory GetParentReferrerCategory(IntHashTable map) { 
		// Without a linked parent, the stored parent id is looked up in the given map.
		return mParent != null ? mParent : (ReferrerCategory)map.get(mParentId);
	}
}
