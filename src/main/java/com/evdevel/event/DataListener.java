package com.evdevel.event;

/**
 * A change event of the program's data: a set of bit flags saying what changed. Each kind of
 * change has one bit (taken with nextFlag(), so subclasses such as DatabaseChangeInfo add their
 * own); the names that stand for the same kind of change share its bit, and kAllChanged holds
 * every bit. A test for a flag is true when the event holds any of its bits.
 */
public class DataListener extends Notification
{
	private static int lastFlag = 0;

	/** The next unused bit; subclasses declare their flags with it. */
	protected static synchronized int nextFlag()
	{
		lastFlag = lastFlag == 0 ? 1 : lastFlag << 1;
		if (lastFlag == 0)
			throw new IllegalStateException("no bit left for another change flag");
		return lastFlag;
	}

	public static final int kTargetsChanged = nextFlag();
	public static final int TARGETS_CHANGED = kTargetsChanged;
	public static final int TARGETS = kTargetsChanged;
	public static final int TARGET_DOMAINS = kTargetsChanged;

	public static final int kTargetColorsChanged = kTargetsChanged;
	public static final int TARGET_COLORS = kTargetColorsChanged;
	public static final int ICONS = kTargetColorsChanged;

	public static final int kDatabaseChanged = nextFlag();
	public static final int DATA_CHANGED = kDatabaseChanged;
	public static final int CHANGED = kDatabaseChanged;
	public static final int kChanged = kDatabaseChanged;
	public static final int MODEL_DATA = kDatabaseChanged;
	public static final int VIEW_DATA = kDatabaseChanged;
	public static final int CHART_DATA = kDatabaseChanged;

	public static final int kLinkChanged = nextFlag();
	public static final int LINK_DATA = kLinkChanged;
	public static final int LINKS_ADDED = kLinkChanged;
	public static final int LINKS_REMOVED = kLinkChanged;
	public static final int LINKS_MODIFIED = kLinkChanged;
	public static final int DATA_REMOVED = kLinkChanged;
	public static final int kLinkCountChanged = kLinkChanged;
	public static final int DETAILS_CHANGED = kLinkChanged;
	public static final int RELATIONS_CHANGED = kLinkChanged;

	public static final int kLinkCategoriesChanged = nextFlag();
	public static final int kContactInfoChanged = nextFlag();
	public static final int SEARCH_ENGINES = nextFlag();

	public static final int kProjectChanged = nextFlag();
	public static final int PROJECT_CHANGED = kProjectChanged;
	public static final int PROJECT_OPENED = kProjectChanged;

	/** The data was created or loaded again from the start. */
	public static final int kFullRefresh = nextFlag();
	public static final int FULL_REFRESH = kFullRefresh;
	public static final int FULL_RELOAD = kFullRefresh;
	public static final int kNew = kFullRefresh;
	public static final int NEW = kFullRefresh;
	public static final int CREATED = kFullRefresh;
	public static final int kLoaded = kFullRefresh;
	public static final int RELOADED = kFullRefresh;
	public static final int kReset = kFullRefresh;
	public static final int RESET = kFullRefresh;
	public static final int kDatabaseReset = kFullRefresh;
	public static final int kStructureChanged = kFullRefresh;
	public static final int UPDATE_COMPLETED = kFullRefresh;

	public static final int INPUT_CHANGED = nextFlag();
	public static final int kInputsChanged = INPUT_CHANGED;
	public static final int INPUT_ADDED = nextFlag();
	public static final int INPUT_REMOVED = nextFlag();

	public static final int FILTER_CHANGED = nextFlag();
	public static final int URL_FILTER = FILTER_CHANGED;
	public static final int LINK_FILTER = FILTER_CHANGED;
	public static final int DATE_FILTER = FILTER_CHANGED;

	public static final int ANALYSIS_CHANGED = nextFlag();
	public static final int kKeywordsChanged = ANALYSIS_CHANGED;

	public static final int SETTINGS_CHANGED = nextFlag();
	public static final int VIEW_CHANGED = nextFlag();
	public static final int DISPLAY_CHANGED = VIEW_CHANGED;

	public static final int PENDING_CHANGES = kDatabaseChanged;

	/** Every flag, those of subclasses too. */
	public static final int kAllChanged = -1;
	public static final int ALL_DATA = kAllChanged;

	public DataListener(int changes)
	{
		super(changes);
	}
}
