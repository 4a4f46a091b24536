package com.evdevel.linkmanager.event;

/**
 * The change flags the link text views listen for, as set in DatabaseChangeInfo.
 */
public class EventTypes {
	public static final int kCategoriesChanged = DatabaseChangeInfo.kCategoriesChanged;
	public static final int kReferrerCategoriesChanged = DatabaseChangeInfo.kLinkCategoriesChanged;
}
