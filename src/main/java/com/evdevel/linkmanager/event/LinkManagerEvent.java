package com.evdevel.linkmanager.event;

import com.evdevel.event.ProjectChangeEvent;

/**
 * A project change as the target domain chart queues it: the flags of DatabaseChangeInfo under
 * the names the chart tests, merged while events wait to be processed.
 */
public class LinkManagerEvent extends ProjectChangeEvent {
	public static final int ALL = DatabaseChangeInfo.kAllChanged;
	public static final int CATEGORIES = DatabaseChangeInfo.kCategoriesChanged;
	// Project.notifyChanged reports changed notes with this flag.
	public static final int NOTES = DatabaseChangeInfo.kLinkDatesCleared;
	public static final int REFERRERS = DatabaseChangeInfo.kReferrersChanged;
	public static final int REFERRER_DETAILS = DatabaseChangeInfo.DETAILS_CHANGED;
	public static final int REFERRER_VIEW = DatabaseChangeInfo.VIEW_CHANGED;
	public static final int TARGETS = DatabaseChangeInfo.kTargetsChanged;
	public static final int TARGET_COLORS = DatabaseChangeInfo.kTargetColorsChanged;
	public static final int UPDATE_DATES = DatabaseChangeInfo.kLinkDatesChanged;

	/** The flags merged in after the event was made. */
	private int addedFlags;

	public LinkManagerEvent(int flags) {
		super(flags);
	}

	public void addFlags(int flags) {
		this.addedFlags |= flags;
	}

	@Override
	public int getFlags() {
		return super.getFlags() | this.addedFlags;
	}

	@Override
	public boolean has(int flag) {
		return (getFlags() & flag) != 0;
	}
}
