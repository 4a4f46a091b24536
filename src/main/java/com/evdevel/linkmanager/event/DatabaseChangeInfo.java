package com.evdevel.linkmanager.event;

import com.evdevel.event.DataListener;

/**
 *  Describes the changes that occurred in the database as a set of bit flags.
 *  <br>Create a flag using the constants provided.
 */
public class DatabaseChangeInfo extends DataListener {
	// Use nextFlag() to get a new bit when putting flags in DatabaseChangeInfo

	public static final int kReferrersChanged = nextFlag();	//ReferrerS changed (status, properties etc).
	/**
	 * Each constant takes the value nextFlag() returns during class initialization, in declaration
	 * order. Moving or inserting a declaration changes the values of those after it.
	 */
	public static final int kLinksChanged = nextFlag();
	public static final int kSearchEnginesChanged = nextFlag();
	public static final int kLinkDatesChanged = nextFlag();

	/***
	 * Search engine links changed.
	 */
	public static final int kSearchEngineLinksChanged = nextFlag();
	
	/***
	 * Search engine links dates changed.
	 */
	public static final int kSearchEngineLinksDatesChanged = nextFlag();
	
	/***
	 * Targets changed.
	 */
	public static final int kTargetsChangedDates = nextFlag();
	
	/***
	 * Back-links comparison date changed
	 */
	public static final int kBackLinksComparisonDatesChanged = nextFlag();
	
	public static final int kBackLinksChanged = nextFlag();
	/****
	 * Database opened
	 */
	public static final int kDatabaseOpened = nextFlag();
	/***
	 * Database closed
	 */
	public static final int kDatabaseClosed = nextFlag();
	/***
	 * Folder changed. 
	 */
	public static final int kFolderChanged = nextFlag();
	
	/***
	 * Categories changed
	 */
	public static final int kCategoriesChanged = nextFlag();
	
	/***
	 * Check status changed
	 */
	public static final int kLinkStatusChanged = nextFlag();

	/***
	 * Link dates cleared
	 */
	public static final int kLinkDatesCleared = nextFlag();
	
	/**
	 * create a new instance of this class that will contain the type
	 * of change made on the database.
	 * @param status The type of change made on the database.
	 */
	public DatabaseChangeInfo(int status) {
		// The status is an OR of the flags, for example kLinksChanged | kLinkDatesChanged.
		super(status);
	}   
	
	/***
	 * Converts the object to a string representation.
	 * 
	 * @return represents the object
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "[DatabaseChangeInfo] status ");
		// kTargetsChanged and kDatabaseChanged are inherited, not declared here.
		sb.append( (isSet(kTargetsChanged) ? "kTargetsChanged | " : ""));
		sb.append( (isSet(kReferrersChanged) ? "kReferrersChanged | " : ""));
		sb.append( (isSet(kLinksChanged) ? "kLinksChanged | " : ""));
		sb.append( (isSet(kLinkDatesChanged) ? "kLinkDatesChanged | " : ""));
		sb.append( (isSet(kSearchEnginesChanged) ? "kSearchEnginesChanged | " : ""));
		sb.append( (isSet(kSearchEngineLinksChanged) ? "kSearchEngineLinksChanged | " : ""));
		sb.append( (isSet(kSearchEngineLinksDatesChanged) ? "kSearchEngineLinksDatesChanged | " : ""));
		sb.append( (isSet(kBackLinksComparisonDatesChanged) ? "kBackLinksComparisonDatesChanged | " : ""));
		// Every set flag but the last is followed by " | ". With kLinksChanged and
		// kDatabaseChanged set, this gives "[DatabaseChangeInfo] status kLinksChanged |
		// kDatabaseChanged".
		sb.append( (isSet(kDatabaseChanged) ? "kDatabaseChanged" : ""));
		return sb.toString();
	}

}
