package com.evdevel.linkmanager.event;

/**
 * The change flags the unverified referrers view listens for, as set in DatabaseChangeInfo.
 */
public class ProjectEventTypes {
	public static final int ALL = DatabaseChangeInfo.kAllChanged;
	public static final int CATEGORIES = DatabaseChangeInfo.kCategoriesChanged;
	public static final int CONTACT_INFO = DatabaseChangeInfo.kContactInfoChanged;
	public static final int DOMAIN_CATEGORIES = DatabaseChangeInfo.kLinkCategoriesChanged;
	public static final int RECIPROCAL_LINKS = DatabaseChangeInfo.kLinksChanged;
	public static final int RECIPROCAL_STATUS = DatabaseChangeInfo.kLinkStatusChanged;
}
