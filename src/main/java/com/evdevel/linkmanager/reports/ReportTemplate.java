/*
 * Holds the settings of one link-manager report, of ten types, in the key-value store inherited
 * from AbstractReportTemplate (putInt, getInt, putBoolean, putString and their getters). For a new
 * template setDefaults builds the type-specific delegate in report; for a stored one initialize
 * builds it from a database and also loads referrer categories with a synthetic "all URLs" entry
 * of id -2 at the front. Many methods read from that delegate (getChartType, getPrevDayValue,
 * getEnabledColumns, getChartStopDateValue, saveInputs), so one of those two must run first. The
 * category list feeds component ids, labels and colors. save writes the settings through the
 * superclass and then rewrites the delegate's selected inputs in one begin/commit batch, while the
 * name and path methods build the output file name from folder, custom-name options, date and
 * format.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.ProjectDatabase2;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ReferrerCategoriesReader;
import com.evdevel.linkmanager.reports.export.ColumnLayout;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.DatabaseTask;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reporttemplate.SettingsStore;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;

import java.awt.Color;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Standard report template.
 */
public class ReportTemplate extends AbstractReportTemplate {

	public final static String formatKey = "ReportTemplateFormat";

	public final static String destinationKey = "ReportTemplateDestination";

	/**
	 * Each type id is one more than the previous, so the ten types run 0 to 9 and double as
	 * indexes into reportNames (see getDisplayNameForType); inserting a type here shifts every
	 * later id and every array indexed by them.
	 */
	public final static int typeReferrers = 0;

	public final static int typeBacklinks = typeReferrers + 1;

	public final static int typeSes = typeBacklinks + 1;

	public final static int typeLinkText = typeSes + 1;

	public final static int typeBacklinksOverview = typeLinkText + 1;

	public final static int typeLinkTextOverview = typeBacklinksOverview + 1;

	public final static int typeDomains = typeLinkTextOverview + 1;

	public final static int typeReferrersBySe = typeDomains + 1;

	public final static int typeRefInfo = typeReferrersBySe + 1;

	public final static int typeIndexedPages = typeRefInfo + 1;

	// Order in which the report types are listed
	public final static int[] typeOrder = new int[] { typeReferrers,
			typeBacklinks, typeBacklinksOverview, typeSes, typeLinkText,
			typeLinkTextOverview, typeDomains, typeReferrersBySe, typeRefInfo,
			typeIndexedPages };

	//
	// Data extension
	//
	public final static String formatHtml = "HTML";

	/**
	 * getFormatName maps format id 0 to this name, 2 to HTML, 3 to CSV and 5 to XML; formatIds
	 * lists those ids in menu order.
	 */
	public final static String formatPdf = "PDF";

	public final static String formatCsv = "CSV";

	public final static String formatXml = "XML";

	// HTML, PDF, CSV, XML
	public final static int[] formatIds = new int[] { 2, 0, 3, 5 };

	//
	// Destination
	//
	public final static int destLocal = 0;

	/**
	 * destValues and destLabels are parallel, so label i names destination id i; keep both in step
	 * when adding a destination.
	 */
	public final static String destLocalLabel = "Local Folder";

	public final static int destEmail = 1;

	public final static String destEmailLabel = "Email";

	public final static int destFtp = 2;

	public final static String destFtpLabel = "FTP";

	public final static int[] destValues = new int[] { destLocal, destEmail,
			destFtp };

	public static String[] destLabels = new String[] { destLocalLabel,
			destEmailLabel, destFtpLabel };

	/**
	 * Built once, when the class is initialized, from the application resource bundle; the entries
	 * follow type id order because getDisplayNameForType indexes this array by type.
	 */
	public final static String[] reportNames = new String[] {
			Message.Arg(Application.getResourceBundle(), "report.referrers"),
			Message.Arg(Application.getResourceBundle(), "report.backlinks"),
			Message.Arg(Application.getResourceBundle(), "report.ses"),
			Message.Arg(Application.getResourceBundle(), "report.linktext"),
			Message.Arg(Application.getResourceBundle(), "report.backlinks.overview"),
			Message.Arg(Application.getResourceBundle(), "report.linktext.overview"),
			Message.Arg(Application.getResourceBundle(), "report.domains"),
			Message.Arg(Application.getResourceBundle(), "report.referrersbyse"),
			Message.Arg(Application.getResourceBundle(), "report.refinfo"),
			Message.Arg(Application.getResourceBundle(), "indexed.pages") };

	/**
	 * Parallel to reportNames: entry i describes report type i.
	 */
	public final static String[] reportDescriptions = new String[] {
			Message.Arg(Application.getResourceBundle(), "rep.desc.referrers"),
			Message.Arg(Application.getResourceBundle(), "rep.desc.backlinks"),
			Message.Arg(Application.getResourceBundle(), "rep.desc.ses"),
			Message.Arg(Application.getResourceBundle(), "rep.desc.linktext"),
			Message.Arg(Application.getResourceBundle(), "rep.desc.backlinks.overview"),
			Message.Arg(Application.getResourceBundle(), "rep.desc.linktext.overview"),
			Message.Arg(Application.getResourceBundle(), "rep.desc.domains"),
			Message.Arg(Application.getResourceBundle(), "rep.desc.referrersbyse"),
			Message.Arg(Application.getResourceBundle(), "rep.desc.refinfo"),
			Message.Arg(Application.getResourceBundle(), "indexed.pages.desc") };

	/**
	 * The type-specific delegate created by setDefaults, initialize or loadFrom and returned by
	 * getTemplateDelegate; saveInputs casts it to a concrete class per type, so those casts must
	 * match what the builders create. It stays null for a type none of the switches handle.
	 */
	private SettingsStore report;

	/**
	 * Filled by initialize for the backlinks, referrers, link text, backlinks overview and ref
	 * info types, with the -2 "all URLs" entry prepended and then sorted; the copy constructor
	 * shares this same vector.
	 */
	private Vector categories; // ReferrerCategory objects

	/**
	 * Created on the first loadCategories call and reused for later loads of this template.
	 */
	private ReferrerCategoriesReader categoryLoader; // must allocate on demand

	// Reuse this whenever possible
	private ReferrerCategoryResultset categoryResultset = new ReferrerCategoryResultset();

	//
	// Report components
	//
	public final static int BY_TOTAL_LINKS = 0;

	/**
	 * The BY_ ids are components (report rows) returned by getRowOrder and passed as the component
	 * index to getComponentIds, getComponentName, getComponentLabel, getIcon and getFilter; the
	 * four category ids (BY_CATEGORY, BY_IT_CATEGORY, BY_LT_CATEGORY, BY_BLO_CATEGORY) are always
	 * handled together and take their values from categories.
	 */
	public final static int BY_STATUS = 1;

	public final static int BY_CHANGE = 2;

	public final static int BY_LINK_STATUS = 3;

	public final static int BY_ANCHOR = 4;

	public final static int BY_CATEGORY = 5;

	public final static int BY_IT_CATEGORY = 6;

	public final static int BY_LT_CATEGORY = 7;

	public final static int BY_BLO_CATEGORY = 8;

	public final static int BY_ANCHOR_COUNT = 9;

	public final static int BY_KEYWORDS = 10;

	public final static int BY_KEYWORDSD = 11;

	public final static int BY_KEYPHRASES = 12;

	public final static int BY_ENTRY = 13;

	public final static int BY_PAGE_RANK_CHANGES = 14;

	//
	// Component values
	//
	public final static int SITE_ALL_URLS = 0;

	/**
	 * Component values are the numbers listed by the order arrays below and passed as the
	 * extension to getIcon and getComponentLabel; several share an image, e.g. NO_LINKS, DROPPED
	 * and NOT_RANKED all load dropped.png.
	 */
	public final static int MOVED_UP = 1;

	public final static int MOVED_DOWN = 2;

	public final static int CHANGED = 3;

	public final static int INDEX_NEW = 4;

	public final static int INDEX_UPDATED = 5;

	public final static int NOT_FOUND = 6;

	public final static int AUTOMATIC = 7;

	public final static int MANUAL = 8;

	public final static int SITE_DELETED = 9;

	public final static int SITE_NOT_LINKING_BACK = 10;

	public final static int SITE_LINKING_BACK = 11;

	public final static int SITE_PROSPECT = 12;

	public final static int SITE_NORMAL = 13;

	public final static int SITE_ADDED = 14;

	public final static int SITE_REMOVED = 15;

	public final static int TEXT_LINKS = 16;

	public final static int IMAGE_LINKS = 17;

	public final static int NOFOLLOW = 18;

	public final static int NO_LINKS = 19;

	public final static int ADDED = 20;

	public final static int DROPPED = 21;

	public final static int ALL_MOVEDUP = 22;

	public final static int ALL_MOVEDDOWN = 23;

	public final static int FILTER_NEW = 24;

	public final static int FILTER_ALL_URLS = 25;

	public final static int KW_YES = 26;

	public final static int KW_NO = 27;

	public final static int FOLLOW = 28;

	public final static int KW_ANALYSIS = 29;

	/**
	 * getComponentLabel shows each TOP_X id as a "top x" label with the count from its name, e.g.
	 * TOP_X25 (125) shows 25; these ids must stay distinct from ALL_URLS (130), which the same
	 * switch handles.
	 */
	public final static int TOP_X5 = 105;

	public final static int TOP_X10 = 110;

	public final static int TOP_X15 = 115;

	public final static int TOP_X20 = 120;

	public final static int TOP_X25 = 125;

	public final static int TOP_X30 = 131;

	public final static int TOP_X35 = 135;

	public final static int TOP_X40 = 140;

	public final static int TOP_X45 = 145;

	public final static int TOP_X50 = 150;

	public final static int ALL_URLS = 130;

	/**
	 * TOP_RANKED and NOT_RANKED are the values of the indexed pages report, listed by
	 * orderSummary.
	 */
	public final static int TOP_RANKED = 30;

	public final static int NOT_RANKED = 31;

	/**
	 * Holds one '0' or '1' character per column, written by setEnabledColumnFlags and read by
	 * getEnabledColumns; e.g. "1101" enables columns 0, 1 and 3 and disables column 2.
	 */
	public static final String enabledColumnsKey = "ReportTemplateEnabledColumns";

	public static final String columnOrderKey = "ReportTemplateColumnOrder";

	/**
	 * Value lists returned by getComponentIds, made of the component value constants above in
	 * display order; orderSes is all URLs, changed, moved up, moved down.
	 */
	private final static int[] orderSes = new int[] { 0, 3, 1, 2 };

	/**
	 * Returned for the backlinks overview BY_TOTAL_LINKS component: all URLs, normal, new, added,
	 * removed, no links, changed, moved up, moved down.
	 */
	private final static int[] orderReferrers = new int[] { 0, 13, 24, 14,
			15, 19, 3, 1, 2 };

	/**
	 * All URLs, moved up, moved down, changed; used for every BY_CHANGE component and for the
	 * whole domains and referrers-by-SE reports.
	 */
	private final static int[] orderBasic = new int[] { 0, 1, 2, 3 };

	/**
	 * All URLs, ranked, not ranked; the only list of the indexed pages report, whatever the
	 * component.
	 */
	private final static int[] orderSummary = new int[] { 0, 30, 31 };

	/**
	 * Returned for the referrers BY_STATUS component: all URLs, prospect, linking back, not
	 * linking back, new, updated, not found, automatic, manual, deleted.
	 */
	private final static int[] orderLinkText = new int[] { 0, 12, 11, 10, 4,
			5, 6, 7, 8, 9 };

	/**
	 * Returned for the backlinks BY_LINK_STATUS component; it extends the referrers list with
	 * text, image, nofollow and follow links and keyword analysis.
	 */
	private final static int[] orderBacklinks = new int[] { 0, 13, 24, 14,
			15, 19, 3, 16, 17, 18, 28, 29 };

	/**
	 * Returned for the link text BY_ANCHOR component: top 5 through top 50, then all URLs and
	 * keyword analysis.
	 */
	private final static int[] orderTopX = new int[] { 105, 110, 115, 120,
			125, 131, 135, 140, 145, 150, 130, 29 };

	/**
	 * Returned for the link text overview BY_ANCHOR_COUNT component.
	 */
	private final static int[] orderLinkTextOverview = new int[] { 0, 3, 1,
			2, 29 };

	/**
	 * The three ref info keyword components each offer all URLs, yes and no.
	 */
	private final static int[] orderRefInfoKeywords = new int[] { 25, 26, 27 };

	private final static int[] orderRefInfoDescription = new int[] { 25, 26,
			27 };

	private final static int[] orderRefInfoKeyPhrases = new int[] { 25, 26,
			27 };

	/**
	 * Case labels for positions in a choice list: the filter type in getComponentTitle,
	 * getLimitFlag and getLimitValue, and the chart time range in getChartStopDateValue; index 0
	 * always stands for the unrestricted choice.
	 */
	private final static int intIndex0 = 0;

	private final static int intIndex1 = 1;

	private final static int intIndex2 = 2;

	private final static int intIndex3 = 3;

	private final static int intIndex4 = 4;

	private final static int intIndex5 = 5;

	private final static int intIndex6 = 6;

	/**
	 * Chart time range indexes; getChartStartDateFromRange subtracts 7, 30, 90, 180 or 360 days
	 * from the stop day for them, and index 0 means all the data.
	 */
	private final static int timeRangeWeek = 1;

	private final static int timeRangeMonth = 2;

	private final static int timeRangeQuarter = 3;

	private final static int timeRangeHalfYear = 4;

	private final static int timeRangeYear = 5;

	/**
	 * Returned by getColumnOrder as the selectable limit indexes: seven for SE (0 to 6) and six
	 * for the backlinks types (0 to 5), matching the cases of getComponentTitle and getLimitValue.
	 */
	private final static int[] rangeIdsSe = new int[] { 0, 1, 2, 3, 4, 5, 6 };

	private final static int[] rangeIds = new int[] { 0, 1, 2, 3, 4, 5 };

	/**
	 * Names under which the settings store keeps these options; renaming one leaves values saved
	 * under the old name unread unless translateKeys moves them.
	 */
	private final static String orderByKey = "ReportTemplateOrderByValue";

	private final static String sortOrderKey = "ReportTemplateSortOrder";

	private final static String rankFilterKey = "ReportTemplateRankFilterIndex";

	private final static String excludeEmptySectionsKey = "ReportTemplateExcludeEmptySections";

	private final static String backlinksAdvancedKey = "ReportTemplateBacklinksAdvanced";

	private final static String primaryOperationKey = "ReportTemplateBacklinks.PrimaryOperation";

	private final static String secondaryOperationKey = "ReportTemplateBacklinks.SecondaryOperation";

	private final static String operationKey = "ReportTemplateBacklinks.Operation";

	private final static String columnOrderValueKey = "ReportTemplate.Column.Order";

	private final static String showOnlySummaryKey = "ReportTemplate.ShowOnlySummary";

	private final static String excludeSummaryKey = "ReportTemplate.ExcludeSummary";

	private final static String showCommonUrlsKey = "ReportTemplate.ShowCommonURLs";

	/**
	 * Ten images loaded through the system class loader when the class is initialized, one slot
	 * per report type id.
	 */
	public final static ImageIcon[] reportThumbnails = new ImageIcon[] {
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/unverified-ths.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/referrers-ths.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/se2-ths.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/lt-ths.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-ovr-ths.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/lt-ovr-ths.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/domains-ths.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-by-se-ths.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-info-ths.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/index-pages-ths.png")) };

	/**
	 * Ten larger images loaded the same way at class initialization.
	 */
	public final static ImageIcon[] reportLargeIcons = new ImageIcon[] {
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/unverified-large.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/referrers-large.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/se2-large.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/lt-large.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-ovr-large.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/lt-ovr-large.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-by-se-large.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/domains-large.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-info-large.png")),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/index-pages-large.png")) };

	// LifeCycle
	public ReportTemplate(int id, int index) {
		// index is the report type id; the template is marked shared rather than local-only, which
		// makes getRowOrder add the category component for types that have one.
		super(id);
		setTemplateType(index);
		setLocalOnly(false);
	}

	/**
	 * Default constructor
	 * 
	 */
	public ReportTemplate() {
		// saveInputs throws while the id is negative, so a template made here can store inputs
		// only after it receives a real id.
		setId(-1); // mark as new
	}

	/**
	 * Copies share, not duplicate, the delegate and category vector with other, so changes made
	 * through one template's delegate show in the other; categoryLoader is not copied and is
	 * rebuilt on demand.
	 */
	public ReportTemplate(ReportTemplate other) {
		super(other);
		report = other.report;
		categories = other.categories;
		clientName = other.clientName;
	}

	/**
	 * Sets no template type, so callers set one before setDefaults or initialize, which both pick
	 * the delegate by it.
	 */
	public ReportTemplate(int id, String name,
			boolean isLocalOnly,
			String prefix)
	{
		setId(id);
		setTemplateName(name);
		setLocalOnly(isLocalOnly);
		setPrefix(prefix);
	}

	/**
	 * Prepares a new template of the current type: stores the enabled-column flags, the HTML
	 * format, a name and output path from the type, then creates the type's delegate and resets
	 * day and title settings.
	 */
	@Override
	public void setDefaults(AbstractProject project) {

		super.setDefaults(project);

		// The delegate for this call is not built yet, so for most types getEnabledColumns falls
		// back to six enabled columns when nothing is stored; writing the flags back fixes the
		// stored string that later reads use.
		setEnabledColumnFlags(getEnabledColumnFlags());

		// 2 is the HTML format id, the same default getExtension returns when nothing is stored.
		setExtension(2);
		// getReportName gives null for an id outside the ten types.
		setTemplateName(getReportName(getTemplateType()));
		setPath(Project.buildOutputPath(this));

		setVisible(true);

		// Only SE gets a group-by default here; isComponentEnabled compares component ids with
		// this value, and initialize applies the same 1 when the stored value is -1.
		if (getTemplateType() == typeSes) // SE default group by filter
			setGroupByValue(1);

		// Each type gets its own delegate built on the project's data source; most are reset at
		// once, while ref info and the factory-made SE delegate are not reset here.
		switch (getTemplateType()) {

		case typeReferrers:
			report = new TargetInputReport(project.getDatabase().getDataSource(),
					this);
			report.reset();
			break;

		case typeDomains:
			report = new com.evdevel.linkmanager.reports.domainsinfo.DomainsInfoColumns();
			report.reset();
			break;

		case typeReferrersBySe:
			report = new com.evdevel.linkmanager.reports.referrersbyse.ReferrerColumns(
					project.getDatabase().getDataSource(), this);
			report.reset();
			break;

		case typeRefInfo:
			report = new com.evdevel.linkmanager.reports.referrersinfo.ReferrersInfoColumns();
			break;

		case typeBacklinks:
			report = new BacklinksReportModel(
					project.getDatabase().getDataSource(), this);
			report.reset();
			break;

		case typeSes:
			report = ReportFactory.getInstance().create(
					project.getDatabase().getDataSource(), this);
			break;

		case typeLinkText:
			report = new DomainLinksReport(
					project.getDatabase().getDataSource(), this);
			report.reset();
			break;

		case typeBacklinksOverview:
			report = new ReferrerRankReport(
					project.getDatabase().getDataSource(), this);
			report.reset();
			break;

		case typeLinkTextOverview:
			report = new LinkTextReport(
					project.getDatabase().getDataSource(), this);
			report.reset();
			break;

		case typeIndexedPages:
			report = new ColumnLayout(
					project.getDatabase().getDataSource(), this);
			report.reset();
			break;
		default:
			report = null;
		}
		// An unknown type leaves report null and skips the day and title defaults below.
		if (report == null)
			return;

		// A previous day of -1 makes getPrevDayValue derive the compared day from the delegate's
		// capacity.
		setPrevDay(-1);
		setJulianDay(-1);
		setTitle(Message.Arg(AbstractApplication.getResourceBundle(),"report.title"));
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	/**
	 * Only the link text and link text overview reports use a layout other than a table.
	 */
	public boolean isTableLayout() {
		return !((getTemplateType() == typeLinkText) || (getTemplateType() == typeLinkTextOverview));
	}

	// Destination
	public void setDestination(int format) {
		// The value is a destination id (destLocal, destEmail or destFtp), not a format;
		// getDestination falls back to destLocal (0).
		putInt(destinationKey, format);
	}

	public int getDestination() {
		return getInt(destinationKey, 0);
	}

	// Utilities
	private Vector loadCategories(DatabaseOperation db) {
		// The reader is reused and always given the same resultset object before each read;
		// initialize then inserts into and sorts whatever vector getCategories returns.
		if (categoryLoader == null) {
			categoryLoader = new ReferrerCategoriesReader();
		}
		categoryLoader.setResultSet(categoryResultset);
		AbstractProject.readProjectData(db, categoryLoader);
		return categoryLoader.getCategories();
	}

	/**
	 * Rebuilds the delegate for a stored template from the given database, and for category-based
	 * types reloads the categories; name becomes the client name used in file names by
	 * buildTemplateName.
	 */
	@Override
	public void initialize(DatabaseOperation db, ProjectDatabase2 projectDb, String name,
			int clientId) {
		int index = -1;
		setClientName(name);
		// The client id is stored as the template's sort order.
		setSortOrder(clientId);
		switch (getTemplateType()) {

		case typeSes: {
			// -1 means no group-by value was stored; SE then uses 1, as setDefaults does.
			if (getGroupByValue() == -1)
				setGroupByValue(1);
			report = ReportFactory.getInstance().create(db, this);
			break;
		}

		case typeBacklinks: {
			report = new BacklinksReportModel(db, this);
			categories = loadCategories(db);
			// Category id -2 with parent -3 is the synthetic "all URLs" entry: parent -3 makes
			// getComponentLabel show it without the child prefix, and id -2 matches the default
			// getFilter returns for category components.
			categories.insertElementAt(new ReferrerCategory(-2, Message.Arg(
					com.evdevel.linkmanager.Application.getResourceBundle(),"filter.allurls"),
					Color.BLACK, 0, -3), 0);
			report.reset();
			break;
		}

		case typeReferrers: {
			report = new TargetInputReport(db, this);
			categories = loadCategories(db);
			categories.insertElementAt(new ReferrerCategory(-2, Message.Arg(
					com.evdevel.linkmanager.Application.getResourceBundle(),"filter.allurls"),
					Color.BLACK, 0, -3), 0);
			report.reset();
			break;
		}

		case typeLinkText: {
			report = new DomainLinksReport(db, this);
			categories = loadCategories(db);
			categories.insertElementAt(new ReferrerCategory(-2, Message.Arg(
					com.evdevel.linkmanager.Application.getResourceBundle(),"filter.allurls"),
					Color.BLACK, 0, -3), 0);
			report.reset();
			break;
		}

		case typeBacklinksOverview: {
			report = new ReferrerRankReport(db, this);
			categories = loadCategories(db);
			categories.insertElementAt(new ReferrerCategory(-2, Message.Arg(
					com.evdevel.linkmanager.Application.getResourceBundle(),"filter.allurls"),
					Color.BLACK, 0, -3), 0);
			report.reset();
			break;
		}

		case typeLinkTextOverview: {
			report = new LinkTextReport(db, this);
			report.reset();
			break;
		}

		case typeDomains: {
			report = new com.evdevel.linkmanager.reports.domainsinfo.DomainsInfoColumns();
			report.reset();
			break;
		}

		case typeReferrersBySe: {
			report = new com.evdevel.linkmanager.reports.referrersbyse.ReferrerColumns(
					db, this);
			report.reset();
			break;
		}

		case typeRefInfo: {
			report = new com.evdevel.linkmanager.reports.referrersinfo.ReferrersInfoColumns();
			// Ref info loads categories for its BY_CATEGORY component but its delegate is not
			// reset.
			categories = loadCategories(db);
			categories.insertElementAt(new ReferrerCategory(-2, Message.Arg(
					com.evdevel.linkmanager.Application.getResourceBundle(),"filter.allurls"),
					Color.BLACK, 0, -3), 0);
			break;
		}

		case typeIndexedPages: {
			report = new ColumnLayout(db, this);
			report.reset();
			break;
		}

		default:
			report = null;
		}

		// Sorting runs after the insert, so where the "all URLs" entry ends up depends on the
		// comparator; for types that load no categories, categories keeps whatever it held before
		// this call.
		if (categories != null)
			Collections.sort(categories,
				new com.evdevel.linkmanager.ui.category.CategoryComparator(categories));
		if (report == null)
			return;
	}

	/**
	 * Replaces the template's stored input rows with the delegate's current selection: deletes the
	 * old rows, inserts selected search engines for the SE-based types, then the primary ids under
	 * their column and, in advanced mode, the secondary ids.
	 */
	@Override
	public void saveInputs(DatabaseOperation db, ProjectDatabase2 projectDb) {
		// Input rows are keyed by the template id, so a template with no id yet (-1) cannot store
		// them.
		if (getId() < 0)
			throw new IllegalArgumentException(
					"Cannot save the inputs before getting the template id");

		// no inputs are saved for these report types
		if (getTemplateType() == ReportTemplate.typeDomains
				|| getTemplateType() == ReportTemplate.typeRefInfo
				|| getTemplateType() == ReportTemplate.typeIndexedPages)
			return;

		// The task body runs inside updateDatabaseStatic and issues its own begin and commit
		// around the delete and inserts.
		AbstractProject.updateDatabaseStatic(db, new DatabaseTask() {

			@Override
			public void run() throws SQLite.Exception {

				ArrayList targetIds = null;
				ArrayList secondaryIds = null;
				// -1 marks "no column"; secondary rows are written only once secondaryColumn has
				// been set.
				int primaryColumn = -1;
				int secondaryColumn = -1;

				switch (getTemplateType()) {

				case ReportTemplate.typeSes:
				case ReportTemplate.typeReferrersBySe:
					// These casts must match the delegate classes setDefaults, initialize and
					// loadFrom create for each type, or a ClassCastException ends the save before
					// begin is issued.
					targetIds = ((AbstractTargetReport) ReportTemplate.this.report)
							.getRowsForSelection();
					primaryColumn = ((AbstractTargetReport) ReportTemplate.this.report)
							.getDomainType();
					break;

				case ReportTemplate.typeReferrers:

					targetIds = ((TargetInputReport) report).getAllTargets();
					primaryColumn = ((TargetInputReport) report)
							.getDomainInputType();
					break;

				case ReportTemplate.typeBacklinks:

					targetIds = ((BacklinksReportModel) report)
							.getFlatDomainLinks();
					primaryColumn = ((BacklinksReportModel) report).getDomainLevel();

					// Secondary link ids are read only in advanced mode, so a basic backlinks
					// template stores only its domain-level inputs.
					if (isBacklinksAdvanced()) {
						secondaryIds = ((BacklinksReportModel) report)
								.getFlatLinks();
						secondaryColumn = ((BacklinksReportModel) report).getLinkLevel();
					}
					break;
				case ReportTemplate.typeBacklinksOverview: {

					targetIds = ((ReferrerRankReport) report)
							.getFlatDomainLinks();
					primaryColumn = ((ReferrerRankReport) report)
							.getDomainLevel();

					if (isBacklinksAdvanced()) {
						secondaryIds = ((ReferrerRankReport) report)
								.getFlatLinks();
						secondaryColumn = ((ReferrerRankReport) report)
								.getLinkLevel();
					}

					break;
				}
				case ReportTemplate.typeLinkText: {

					targetIds = ((DomainLinksReport) report)
							.getFlatDomainLinks();
					primaryColumn = ((DomainLinksReport) report).getDomainLevel();
					break;
				}

				case ReportTemplate.typeLinkTextOverview: {

					targetIds = ((LinkTextReport) report)
							.getFlatDomainLinks();
					primaryColumn = ((LinkTextReport) report).getDomainLevel();
					break;
				}
				}

				// The delete and every insert below run between this begin and the commit at the
				// end as one transaction.
				executeSql("begin; ");

				// Reset resultset
				executeSql(SqlStatements
						.deleteReportTemplateInputs(ReportTemplate.this.getId()));

				// Add SEs
				switch (getTemplateType()) {

				case ReportTemplate.typeSes:
				case ReportTemplate.typeReferrersBySe:

					Vector selectedSe = ((AbstractTargetReport) ReportTemplate.this.report)
							.getSelectedInputs();
					// Search engine names are converted to ids through the delegate's lookup and
					// stored under its search engine type column; a null name is logged with the
					// template id and skipped.
					for (String se : (Vector<String>) selectedSe) {
						if (se == null) {
							AbstractApplication.log(
									Level.INFO,
									"Found null SE when saving report template ID "
											+ getId());
							continue;
						}
						executeSql(SqlStatements
								.insertReportTemplateInput(getId(),
									((AbstractTargetReport) ReportTemplate.this.report)
											.getSearchEngineType(),
									Integer.valueOf(((AbstractTargetReport) ReportTemplate.this.report)
											.getSearchEngineId(se))));
					}
					break;
				}

				// Add inputs
				for (int i = 0; i < targetIds.size(); i++) {
					// Ids held as strings are logged by template name and not stored; every other
					// id is inserted under primaryColumn.
					if (targetIds.get(i) instanceof String)
						AbstractApplication.log(Level.INFO,
								"String target ids for report template "
										+ getName());
					else
						executeSql(SqlStatements
								.insertReportTemplateInput(getId(), primaryColumn,
										targetIds.get(i)));
				}

				// Both checks are needed: secondaryIds is filled only in advanced mode, and
				// secondaryColumn stays -1 unless the same branch set it.
				if (secondaryIds != null
						&& secondaryColumn != -1) {
					for (int i = 0; i < secondaryIds.size(); i++) {
						executeSql(SqlStatements
								.insertReportTemplateInput(getId(), secondaryColumn,
										secondaryIds.get(i)));
					}
				}

				// Nothing above is kept unless this commit runs.
				executeSql("commit; ");
			}
		});
	}

	/**
	 * Resolves the same resource keys as reportNames, but at call time, so the name follows the
	 * bundle in use now; ids outside the ten types give null.
	 */
	private String getReportName(int type) {

		switch (type) {

		case ReportTemplate.typeReferrers:
			return Message.Arg(Application.getResourceBundle(), "report.referrers");

		case ReportTemplate.typeDomains:
			return Message.Arg(Application.getResourceBundle(), "report.domains");

		case ReportTemplate.typeReferrersBySe:
			return Message.Arg(Application.getResourceBundle(), "report.referrersbyse");

		case ReportTemplate.typeRefInfo:
			return Message.Arg(Application.getResourceBundle(), "report.refinfo");

		case ReportTemplate.typeBacklinks:
			return Message.Arg(Application.getResourceBundle(), "report.backlinks");

		case ReportTemplate.typeSes:
			return Message.Arg(Application.getResourceBundle(), "report.ses");

		case ReportTemplate.typeLinkText:
			return Message.Arg(Application.getResourceBundle(), "report.linktext");

		case ReportTemplate.typeBacklinksOverview:
			return Message.Arg(Application.getResourceBundle(), "report.backlinks.overview");

		case ReportTemplate.typeLinkTextOverview:
			return Message.Arg(Application.getResourceBundle(), "report.linktext.overview");
			
		case ReportTemplate.typeIndexedPages:
			return Message.Arg(Application.getResourceBundle(), "indexed.pages");
			
		default:
			return null;
		}
	}

	/**
	 * Full path of the report file: folder, name and extension.
	 * 
	 * @return
	 */
	@Override
	public String getDisplayName() {
		// Builds folder, separator, template name and extension; e.g. folder /out, name Report and
		// format 2 give /out/Report.html.
		String templateName = getTemplateName();
		StringBuffer nameBuffer = new StringBuffer();
		// addd folder
		nameBuffer.append(getTemplateFolder());
		// The separator is added only when the folder has no trailing one, so /out and /out/ both
		// yield /out/Report.
		if (!getTemplateFolder().endsWith(File.separator))
			nameBuffer.append(File.separator);
		// add name
		nameBuffer.append(templateName);
		// addExtension
		switch (getExtension()) {
		// Format ids map to extensions as in getFormatName, with the CSV extension taken from
		// ReportRenderer; any other id leaves the name without an extension.
		case 0:
			nameBuffer.append(".pdf");
			break;
		case 2:
			nameBuffer.append(".html");
			break;
		case 3:
			nameBuffer.append("." + ReportRenderer.csvExtension());
			break;
		case 5:
			nameBuffer.append(".xml");
			break;
		default:
			break;
		}
		return nameBuffer.toString();
	}

	@Override
	public String getTemplateFolder() {
		// Goes through getOutputFolder, so the templetized path suffix is included when that
		// option is on.
		return getOutputFolder();
	}

	@Override
	public String getTemplateFileBase() {
		// The date comes from getChartType read as a Julian day, or today when it yields -1; the
		// file base is folder, separator, the yyyy-MM-dd date, an underscore and the MD5 string of
		// the template name, so two templates with the same name and day share a base.
		Date gd = null;
		if (getChartType() == -1)
			gd = new Date();
		else
			gd = (new com.evdevel.util.JulianDay(getChartType()))
					.GetGregorianDate();

		String templateName = getTemplateName();
		String dateSt = (new java.text.SimpleDateFormat("yyyy-MM-dd"))
				.format(gd);
		String buildId = AbstractApplication.getStringMD5(templateName);

		StringBuffer nameBuffer = new StringBuffer();
		// addd folder
		nameBuffer.append(getTemplateFolder());
		if (!getTemplateFolder().endsWith(File.separator))
			nameBuffer.append(File.separator);
		nameBuffer.append(dateSt + "_" + buildId);
		return nameBuffer.toString();
	}

	@Override
	public String getTemplateName() {
		// Without project info the -1 id makes buildTemplateName append the current project's name
		// instead of clientName.
		return buildTemplateName(projectInfo == null ? -1 : projectInfo.GetProjectId());
	}

	public String buildTemplateName(int projectId) {
		Date gd = null;
		// The -1 branch applies only when the overridden getChartType yields -1; otherwise its
		// value is converted as a Julian day.
		if (getChartType() == -1)
			gd = new Date();
		else
			gd = (new com.evdevel.util.JulianDay(getChartType()))
					.GetGregorianDate();

		String defaultName = getName();
		// A template with no name falls back to the "new template" resource string.
		if (defaultName == null)
			defaultName = Message.Arg(AbstractApplication.getResourceBundle(), "new.template");

		String templateName = null;
		// The custom file name is used only when the default-name option is off and a non-empty
		// custom name is set.
		if (isCustomHasDefaultName() || getCustomFileName() == null
				|| getCustomFileName().length() == 0)
			templateName = defaultName;
		else
			templateName = getCustomFileName();

		// Name parts are joined with underscores, e.g. Report with project Site becomes
		// Report_Site, then Report_Site_ plus the yyyy-MM-dd date when the date option is on.
		if (isCustomHasProjectInName())
			templateName += "_" + (projectId == -1 ? Project.getCurrent().getProjectName()
					: clientName);
		if (isCustomHasDateInName()) {
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
					"yyyy-MM-dd");
			templateName += "_" + sdf.format(gd);
		}

		// trim spaces in report name if option is enabled
		if (ReportHtmlBuilder.getTrimSpacesFromReportName()) {
			// Runs last, so whitespace in the project and custom names is removed too; e.g. "My
			// Report_My Site" becomes "MyReport_MySite".
			templateName = templateName.replaceAll("\\s+", "");
		}
		return templateName;
	}

	@Override
	public SettingsStore getTemplateDelegate() {
		// May be null when no builder has run or the type is unknown; getEnabledColumns and
		// getDefaultColumnOrder depend on it.
		return report;
	}

	@Override
	public int getOrderType() {
		// Returns the raw stored value, -1 included, bypassing the delegate fallback of the
		// overridden getChartType.
		return super.getChartType();
	}

	/**
	 * Falls back to the report's value when none is set.
	 */
	@Override
	public int getChartType() {

		// -1 means no day was chosen, and the delegate's count is used instead, so this call needs
		// a delegate.
		int index = super.getChartType();

		if (index == -1)
			return report.count();

		return index;
	}

	/**
	 * It can return -1, that is no previous day. If previous day is the last
	 * possible, than return -1
	 * 
	 * @return
	 */
	@Override
	public int getPrevDayValue() {

		int prevDay = getPrevDay();

		// With -1 the delegate's capacity is the candidate and must be below the current index,
		// e.g. capacity 10 and current 12 give 10, while capacity 12 and current 12 give -1.
		if (prevDay == -1) {
			prevDay = report.capacity();
			int currIndex = getChartType();

			if (prevDay >= currIndex)
				return -1;
			else
				return prevDay;
		} else if (prevDay == -2) {
			// the previous day is the custom number of days before the current one
			int countFromfirstDate = getChartType();
			int currIndex = countFromfirstDate;

			int customPrevDayValue = getCustomPreviousDateValue();
			// -2 counts back a custom number of days, e.g. current 100 and 7 custom days give 93;
			// the delegate's first date after 93 supplies the compared Julian day.
			countFromfirstDate -= customPrevDayValue;

			DataRangeFilter currentDate = report
					.findDateAfter(countFromfirstDate);
			prevDay = currentDate.getDate().GetJulianDay();

			// When that date has no Julian day (-1) the same capacity rule as the plain -1 case
			// applies.
			if (prevDay == -1) {
				prevDay = report.capacity();

				if (prevDay >= currIndex)
					return -1;
				else
					return prevDay;
			} else
				return prevDay;
		} else {
			// Any other stored value is an explicit day and is returned unchanged.
			return prevDay;
		}

	}

	@Override
	public int[] getColumnOrder() {

		// Returns limit indexes, not column positions: SE offers 0 to 6, both backlinks types 0 to
		// 5, and other types none.
		switch (getTemplateType()) {

		case ReportTemplate.typeSes:
			return rangeIdsSe;
		case ReportTemplate.typeBacklinksOverview:
		case ReportTemplate.typeBacklinks:
			return rangeIds;
		default:
			return null;
		}
	}

	/**
	 * Range titles depend upon the report type
	 * 
	 * @param componentIndex --
	 *            range index
	 * @return
	 */
	@Override
	public String getComponentTitle(int componentIndex) {

		// Index 0 is the unlimited choice; indexes 1 to 6 title the SE ranges 1-500 up to
		// 1-100000, matching getLimitValue, e.g. SE index 3 is titled 1-5000 and limits to 5000.
		if (getTemplateType() == ReportTemplate.typeSes) {

			switch (componentIndex) {

			case intIndex0:
				return Message.Arg(Application.getResourceBundle(), "position.range.all");
			case intIndex1:
				return Message.Arg(Application.getResourceBundle(), "range.val",
						Integer.toString(1), Integer.toString(500));
			case intIndex2:
				return Message.Arg(Application.getResourceBundle(), "range.val",
						Integer.toString(1), Integer.toString(1000));
			case intIndex3:
				return Message.Arg(Application.getResourceBundle(), "range.val",
						Integer.toString(1), Integer.toString(5000));
			case intIndex4:
				return Message.Arg(Application.getResourceBundle(), "range.val",
						Integer.toString(1), Integer.toString(10000));
			case intIndex5:
				return Message.Arg(Application.getResourceBundle(), "range.val",
						Integer.toString(1), Integer.toString(50000));
			case intIndex6:
				return Message.Arg(Application.getResourceBundle(), "range.val",
						Integer.toString(1), Integer.toString(100000));

			default:
				break;
			}
		}

		// Backlinks titles follow the same pattern with the limits 10, 50, 100, 500 and 1000;
		// other types and indexes give null.
		if (getTemplateType() == ReportTemplate.typeBacklinks) {

			switch (componentIndex) {

			case intIndex0:
				return Message.Arg(Application.getResourceBundle(), "position.range.all");
			case intIndex1:
				return Message.Arg(Application.getResourceBundle(), "range.val",
						Integer.toString(1), Integer.toString(10));
			case intIndex2:
				return Message.Arg(Application.getResourceBundle(), "range.val",
						Integer.toString(1), Integer.toString(50));
			case intIndex3:
				return Message.Arg(Application.getResourceBundle(), "range.val",
						Integer.toString(1), Integer.toString(100));
			case intIndex4:
				return Message.Arg(Application.getResourceBundle(), "range.val",
						Integer.toString(1), Integer.toString(500));
			case intIndex5:
				return Message.Arg(Application.getResourceBundle(), "range.val",
						Integer.toString(1), Integer.toString(1000));

			default:
				break;
			}
		}

		return null;
	}

	/**
	 * The component indexes shown for the report type
	 */
	@Override
	public int[] getRowOrder() {
		// Each call builds a new array, so callers may change it freely.
		switch (getTemplateType()) {
		case typeSes:
			return new int[] { BY_ENTRY };

		case typeBacklinks:
			// Shared templates (isLocalOnly false) add a category component to the backlinks, link
			// text, referrers, backlinks overview and ref info reports, each with its own category
			// id; local-only ones leave it out.
			if (isLocalOnly())
				return new int[] { BY_LINK_STATUS,
						BY_CHANGE
				};
			else
				return new int[] { BY_LINK_STATUS,
						BY_CHANGE, BY_CATEGORY };

		case typeLinkText:
			if (isLocalOnly())
				return new int[] { BY_ANCHOR };
			else
				return new int[] { BY_ANCHOR, BY_LT_CATEGORY };

		case typeReferrers:
			if (isLocalOnly())
				return new int[] { BY_STATUS,
						BY_CHANGE };
			else
				return new int[] { BY_STATUS,
						BY_CHANGE, BY_IT_CATEGORY };

		case typeBacklinksOverview:

			if (isLocalOnly())
				return new int[] { BY_TOTAL_LINKS,
						BY_CHANGE };
			else
				return new int[] { BY_TOTAL_LINKS,
						BY_CHANGE, BY_BLO_CATEGORY };

		case typeLinkTextOverview: {
			return new int[] { BY_ANCHOR_COUNT };
		}

		case typeDomains: {
			return new int[] { BY_CHANGE };
		}

		case typeReferrersBySe: {
			return new int[] { BY_CHANGE };
		}

		case typeRefInfo: {
			if (isLocalOnly())
				return new int[] { BY_KEYWORDS, BY_KEYWORDSD,
						BY_KEYPHRASES };
			else
				return new int[] { BY_CATEGORY, BY_KEYWORDS,
						BY_KEYWORDSD, BY_KEYPHRASES };
		}

		case typeIndexedPages: {
			return new int[] { BY_PAGE_RANK_CHANGES };
		}

		default:
			return null;
		}
	}

	/**
	 * Ids in the current sorted order of categories, including -2 for the "all URLs" entry; null
	 * before initialize has loaded categories for this template.
	 */
	private int[] getCategoryIds() {
		if (categories == null)
			return null;
		int[] ids = new int[categories.size()];
		for (int i = 0; i < categories.size(); i++)
			ids[i] = ((ReferrerCategory) categories.get(i)).GetId();
		return ids;
	}

	@Override
	public int[] getComponentIds(int componentIndex) {
		// Picks the value list for one component; the fixed lists are shared static arrays
		// returned directly, so callers must not change them, and unlisted type and component
		// pairs fall through to null.
		switch (getTemplateType()) {

		case typeSes:
			return orderSes;

		// Domains and referrers by SE return orderBasic whatever component is asked for, as SE
		// returns orderSes.
		case typeDomains:
		case typeReferrersBySe:
			return orderBasic;

		case typeBacklinks:
			switch (componentIndex) {
			case BY_CHANGE:
				return orderBasic;
			case BY_LINK_STATUS:
				return orderBacklinks;
			case BY_CATEGORY:
				return getCategoryIds();
			default:
				break;
			}
			break;

		case typeBacklinksOverview:
			switch (componentIndex) {

			case BY_TOTAL_LINKS:
				return orderReferrers;
			case BY_CHANGE:
				return orderBasic;
			case BY_BLO_CATEGORY:
				return getCategoryIds();
			default:
				break;
			}

			break;

		case typeReferrers:
			switch (componentIndex) {

			case BY_STATUS:
				// The referrers BY_STATUS component uses the linking-status list orderLinkText.
				return orderLinkText;
			case BY_CHANGE:
				return orderBasic;
			case BY_IT_CATEGORY:
				return getCategoryIds();
			default:
				break;

			}
			break;

		case typeLinkText:
			switch (componentIndex) {
			case BY_ANCHOR:
				return orderTopX;
			case BY_LT_CATEGORY:
				return getCategoryIds();
			default:
				break;
			}
			break;

		case typeLinkTextOverview: {
			switch (componentIndex) {
			case BY_ANCHOR_COUNT:
				return orderLinkTextOverview;
			}
			break;
		}

		case typeRefInfo: {
			switch (componentIndex) {
			case BY_CATEGORY:
				return getCategoryIds();
			case BY_KEYWORDS:
				return orderRefInfoKeywords;
			case BY_KEYWORDSD:
				return orderRefInfoDescription;
			case BY_KEYPHRASES:
				return orderRefInfoKeyPhrases;
			default:
				break;
			}
			break;
		}

		case typeIndexedPages: {
			// Indexed pages return their single list whatever the component index.
			return orderSummary;
		}
		}

		return null;
	}

	/**
	 * Category components never get an icon; otherwise the icon depends only on the component
	 * value, and each call loads a new ImageIcon from the class path.
	 */
	@Override
	public Icon getIcon(int index, int extension) {

		// no icons for the category components
		if (index == BY_CATEGORY
				|| index == BY_BLO_CATEGORY
				|| index == BY_IT_CATEGORY
				|| index == BY_LT_CATEGORY)
			return null;

		// Values with no case here (FILTER_ALL_URLS, KW_YES, KW_NO, the TOP_X ids and ALL_URLS)
		// get no icon.
		switch (extension) {

		case SITE_ALL_URLS:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/all_urls.png"));
		case MOVED_UP:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/moved-up.png"));
		case MOVED_DOWN:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/moved-down.png"));
		case CHANGED:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/changed.png"));
		case INDEX_NEW:
			return new ImageIcon(
					ClassLoader
							.getSystemResource("com/evdevel/ui/images/not-updated.png"));
		case INDEX_UPDATED:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/updated.png"));
		case NOT_FOUND:
			return new ImageIcon(
					ClassLoader
							.getSystemResource("com/evdevel/ui/images/not-found.png"));
		case AUTOMATIC:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/auto-added.png"));
		case MANUAL:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/man-added.png"));
		case SITE_DELETED:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/deleted.png"));
		case SITE_NOT_LINKING_BACK:
			return new ImageIcon(
					ClassLoader
							.getSystemResource("com/evdevel/ui/images/url-notlinking.png"));
		case SITE_LINKING_BACK:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/link-back.png"));
		case SITE_PROSPECT:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/prospect.png"));
		case SITE_NORMAL:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/normal_urls.png"));
		case SITE_ADDED:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/added_urls.png"));
		case SITE_REMOVED:
			return new ImageIcon(
					ClassLoader
							.getSystemResource("com/evdevel/ui/images/removed_urls.png"));
		case TEXT_LINKS:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/text_links.png"));
		case IMAGE_LINKS:
			return new ImageIcon(
					ClassLoader
							.getSystemResource("com/evdevel/ui/images/image_links.png"));
		case NOFOLLOW:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/nofolow.png"));
		case NO_LINKS:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/dropped.png"));
		case ADDED:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/added.png"));
		case DROPPED:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/dropped.png"));
		case ALL_MOVEDUP:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/moved-up.png"));
		case ALL_MOVEDDOWN:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/moved-down.png"));
		case FILTER_NEW:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/added.png"));
		case FOLLOW:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/normal_urls.png"));
		case KW_ANALYSIS:
			return new ImageIcon(
					ClassLoader
							.getSystemResource("com/evdevel/ui/images/keyword-filter.png"));
		case TOP_RANKED:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/updated.png"));
		case NOT_RANKED:
			return new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/ui/images/dropped.png"));
		default:
			return null;
		}
	}

	@Override
	public String getComponentName(int index) {

		// Titles for component ids; several share one, e.g. BY_CHANGE and BY_PAGE_RANK_CHANGES, or
		// BY_STATUS and BY_LINK_STATUS, and an unknown id gives an empty string.
		switch (index) {
		case BY_TOTAL_LINKS:
		case BY_ENTRY:
			return Message.Arg(Application.getResourceBundle(), "links.count");

		case BY_STATUS:
			return Message.Arg(Application.getResourceBundle(), "status");

		case BY_CHANGE:
			return Message.Arg(Application.getResourceBundle(), "pagerank.change");

		case BY_LINK_STATUS:
			return Message.Arg(Application.getResourceBundle(), "status");

		case BY_ANCHOR:
			return Message.Arg(Application.getResourceBundle(), "display");

		case BY_CATEGORY:
		case BY_IT_CATEGORY:
		case BY_LT_CATEGORY:
		case BY_BLO_CATEGORY:
			return Message.Arg(Application.getResourceBundle(), "categ");

		case BY_ANCHOR_COUNT:
			return Message.Arg(Application.getResourceBundle(), "link.text.count");

		case BY_KEYWORDS:
			return Message.Arg(Application.getResourceBundle(), "kw.analysis.mkeywords");

		case BY_KEYWORDSD:
			return Message.Arg(Application.getResourceBundle(), "kw.analysis.mdesc");

		case BY_KEYPHRASES:
			return Message.Arg(Application.getResourceBundle(), "kw.tab.title");

		case BY_PAGE_RANK_CHANGES:
			return Message.Arg(Application.getResourceBundle(), "pagerank.change");

		default:
			return "";
		}

	}

	@Override
	public String getComponentLabel(int componentIndex, int extension) {

		// For category components the extension is a category id looked up in categories, which
		// initialize must have loaded; a child (parent id other than -3) gets the " |- " prefix,
		// and an id not found gives an empty label.
		if (componentIndex == BY_CATEGORY
				|| componentIndex == BY_BLO_CATEGORY
				|| componentIndex == BY_IT_CATEGORY
				|| componentIndex == BY_LT_CATEGORY) {
			for (int i = 0; i < categories.size(); i++) {
				ReferrerCategory rc = (ReferrerCategory) categories.get(i);
				if (rc.GetId() == extension) {
					if (rc.GetParentID() == -3)
						return rc.GetName();
					else
						return " |- " + rc.GetName();
				}
			}
			return "";
		}

		// Other components label the value by its constant; values without a case give an empty
		// string.
		switch (extension) {

		case SITE_ALL_URLS:
			return Message.Arg(Application.getResourceBundle(), "filter.allurls");
		case MOVED_UP:
			return Message.Arg(Application.getResourceBundle(), "up");
		case MOVED_DOWN:
			return Message.Arg(Application.getResourceBundle(), "down");
		case CHANGED:
			return Message.Arg(Application.getResourceBundle(), "changed");
		case INDEX_NEW:
			return Message.Arg(Application.getResourceBundle(), "status.new");
		case INDEX_UPDATED:
			return Message.Arg(Application.getResourceBundle(), "status.updated");
		case NOT_FOUND:
			return Message.Arg(Application.getResourceBundle(), "not.found");
		case AUTOMATIC:
			return Message.Arg(Application.getResourceBundle(), "automatic");
		case MANUAL:
			return Message.Arg(Application.getResourceBundle(), "manual");
		case SITE_DELETED:
			return Message.Arg(Application.getResourceBundle(), "deleted");
		case SITE_NOT_LINKING_BACK:
			return Message.Arg(Application.getResourceBundle(), "not.linking.back");
		case SITE_LINKING_BACK:
			return Message.Arg(Application.getResourceBundle(), "linking.back");
		case SITE_PROSPECT:
			return Message.Arg(Application.getResourceBundle(), "filter.prospect");
		case SITE_NORMAL:
			return Message.Arg(Application.getResourceBundle(), "normal");
		case SITE_ADDED:
			return Message.Arg(Application.getResourceBundle(), "added");
		case SITE_REMOVED:
			return Message.Arg(Application.getResourceBundle(), "removed");
		case TEXT_LINKS:
			return Message.Arg(Application.getResourceBundle(), "text.links");
		case IMAGE_LINKS:
			return Message.Arg(Application.getResourceBundle(), "image.links");
		case NOFOLLOW:
			return Message.Arg(Application.getResourceBundle(), "nofollow.links");
		case NO_LINKS:
			return Message.Arg(Application.getResourceBundle(), "no.links");
		case ADDED:
			return Message.Arg(Application.getResourceBundle(), "added");
		case DROPPED:
			return Message.Arg(Application.getResourceBundle(), "dropped");
		case ALL_MOVEDUP:
			return Message.Arg(Application.getResourceBundle(), "all.movedup");
		case ALL_MOVEDDOWN:
			return Message.Arg(Application.getResourceBundle(), "all.moveddown");
		case FILTER_NEW:
			return Message.Arg(Application.getResourceBundle(), "filter.new");
		case FILTER_ALL_URLS:
			return Message.Arg(Application.getResourceBundle(), "filter.allurls");
		case KW_YES:
			return Message.Arg(Application.getResourceBundle(), "yes");
		case KW_NO:
			return Message.Arg(Application.getResourceBundle(), "no");
		case FOLLOW:
			return Message.Arg(Application.getResourceBundle(), "follow.links");
		case KW_ANALYSIS:
			return Message.Arg(Application.getResourceBundle(), "query");
		case TOP_RANKED:
			return Message.Arg(Application.getResourceBundle(), "ranked");
		case NOT_RANKED:
			return Message.Arg(Application.getResourceBundle(), "not.ranked");
		case TOP_X5:
			return Message.Arg(Application.getResourceBundle(), "top.x", Integer.toString(5));
		case TOP_X10:
			return Message.Arg(Application.getResourceBundle(), "top.x", Integer.toString(10));
		case TOP_X15:
			return Message.Arg(Application.getResourceBundle(), "top.x", Integer.toString(15));
		case TOP_X20:
			return Message.Arg(Application.getResourceBundle(), "top.x", Integer.toString(20));
		case TOP_X25:
			return Message.Arg(Application.getResourceBundle(), "top.x", Integer.toString(25));
		case ALL_URLS:			
			return Message.Arg(Application.getResourceBundle(),  "filter.allurls");
		case TOP_X30:
			return Message.Arg(Application.getResourceBundle(), "top.x", Integer.toString(30));
		case TOP_X35:
			return Message.Arg(Application.getResourceBundle(), "top.x", Integer.toString(35));
		case TOP_X40:
			return Message.Arg(Application.getResourceBundle(), "top.x", Integer.toString(40));
		case TOP_X45:
			return Message.Arg(Application.getResourceBundle(), "top.x", Integer.toString(45));
		case TOP_X50:
			return Message.Arg(Application.getResourceBundle(), "top.x", Integer.toString(50));
		}

		return "";
	}

	/**
	 * Returns black for non-category filters and for category ids not present in categories;
	 * category filters need categories to be loaded.
	 */
	public Color getCategoryColor(int filter, int categoryId) {

		if (filter == BY_CATEGORY
				|| filter == BY_BLO_CATEGORY
				|| filter == BY_IT_CATEGORY
				|| filter == BY_LT_CATEGORY) {
			for (int i = 0; i < categories.size(); i++) {
				ReferrerCategory rc = (ReferrerCategory) categories.get(i);
				if (rc.GetId() == categoryId) {
					return rc.GetColor();
				}
			}
		}

		return Color.BLACK;
	}

	// Export

	@Override
	public boolean isDisplayed() {
		// Advanced backlinks templates are never displayed; of the rest only SE, link text and
		// basic backlinks pass the checks below.
		if (getTemplateType() == ReportTemplate.typeBacklinks
				&& isBacklinksAdvanced())
			return false;
		return (getTemplateType() != ReportTemplate.typeReferrers)
				&& (getTemplateType() != ReportTemplate.typeReferrersBySe)
				&& (getTemplateType() != ReportTemplate.typeBacklinksOverview)
				&& (getTemplateType() != ReportTemplate.typeLinkTextOverview)
				&& (getTemplateType() != ReportTemplate.typeDomains)
				&& (getTemplateType() != ReportTemplate.typeIndexedPages)
				&& (getTemplateType() != ReportTemplate.typeRefInfo);
	}
	
	public boolean isSpecialReportType() {
		// True only for SE and link text and for ids outside the ten types; isChartSetupAvailable
		// relies on this.
		switch (getTemplateType()) {
			case ReportTemplate.typeDomains:
			case ReportTemplate.typeRefInfo:
			case ReportTemplate.typeIndexedPages:
			case ReportTemplate.typeReferrers:
			case ReportTemplate.typeBacklinks:
			case ReportTemplate.typeReferrersBySe:
			case ReportTemplate.typeBacklinksOverview:
			case ReportTemplate.typeLinkTextOverview:
				return false;
		
			default:
				return true;
		}
	}
	
	public boolean isDisplayableType() {
		// False only for domains, ref info and indexed pages; every other id, unknown ones
		// included, is displayable.
		switch (getTemplateType()) {
			case ReportTemplate.typeReferrers:
			case ReportTemplate.typeBacklinks:
			case ReportTemplate.typeBacklinksOverview:
			case ReportTemplate.typeLinkTextOverview:
			case ReportTemplate.typeReferrersBySe:
				return true;

			case ReportTemplate.typeDomains:
			case ReportTemplate.typeRefInfo:
			case ReportTemplate.typeIndexedPages:
				return false;
		
			default:
				return true;
		}
	}

	// File Type
	@Override
	public int[] getFormatIds() {
		// Returns the shared static array itself.
		return formatIds;

	}

	@Override
	public int getExtension() {
		// Falls back to 2, the HTML format id, when no extension is stored.
		return getInt("ReportTemplateExtension", 2);
	}

	@Override
	public String getFormatName(int format) {

		// Ids other than 0, 2, 3 and 5 give null.
		switch (format) {

		case 0:
			return formatPdf;
		case 2:
			return formatHtml;
		case 3:
			return formatCsv;
		case 5:
			return formatXml;
		}

		return null;
	}

	/**
	 * Use getFormatName to get the selected name
	 * 
	 * @return
	 */
	public String[] getFormatNames() {
		// With formatIds this gives HTML, PDF, CSV, XML, in the order of the format choices.
		int[] formatIndexes = getFormatIds();
		String[] formatNames = new String[formatIndexes.length];
		for (int i = 0; i < formatIndexes.length; i++) {
			formatNames[i] = getFormatName(formatIndexes[i]);
		}
		return formatNames;
	}

	//

	public int getLimitFlag() {
		// limiting is supported only for these reports
		if (getTemplateType() == typeSes || getTemplateType() == typeBacklinks) {
			// Filter index 0 gives flag 0 and any other index gives 1; only SE and backlinks
			// templates can return 1.
			int index = getFilterType();
			switch (index) {
			case intIndex0:
				return 0;
			default:
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Maps the filter index to a row limit, e.g. SE index 2 gives 1000 and backlinks index 2 gives
	 * 50; indexes with no case and all other types return 0, as index 0 does.
	 */
	public int getLimitValue() {

		if (getTemplateType() == typeSes) {
			int index = getFilterType();

			switch (index) {

			case intIndex0:
				return 0;
			case intIndex1:
				return 500;
			case intIndex2:
				return 1000;
			case intIndex3:
				return 5000;
			case intIndex4:
				return 10000;
			case intIndex5:
				return 50000;
			case intIndex6:
				return 100000;

			}
		}

		if (getTemplateType() == typeBacklinks) {
			int index = getFilterType();

			switch (index) {

			case intIndex0:
				return 0;
			case intIndex1:
				return 10;
			case intIndex2:
				return 50;
			case intIndex3:
				return 100;
			case intIndex4:
				return 500;
			case intIndex5:
				return 1000;

			}
		}

		return 0;

	}

	@Override
	public int getChartStopDateValue() {
		// Only SE reports have a stop day: the Julian day of the delegate's first entry, or 0 when
		// the range is index 0 or the delegate has no entries.
		if (getTemplateType() == typeSes) {
			if (getChartTimeRangeIndex() == intIndex0) {
				return 0;
			}
			Vector allEntries = report.getAllEntries();
			if (allEntries != null && allEntries.size() > 0) {

				return ((DataRangeFilter) allEntries.elementAt(0))
						.getDate().GetJulianDay();
			}
		}
		return 0;
	}

	@Override
	public int getChartStartDateFromRange() {
		// Start day is the stop day minus the range length, e.g. stop day 1000 with the month
		// range (2) gives 970; index 0 and unknown indexes give 0.
		int firstDay = getChartStopDateValue();
		switch (getChartTimeRangeIndex()) {

		case intIndex0:
			return 0;
		case timeRangeWeek:
			return firstDay - 7;
		case timeRangeMonth:
			return firstDay - 30;
		case timeRangeQuarter:
			return firstDay - 90;
		case timeRangeHalfYear:
			return firstDay - 180;
		case timeRangeYear:
			return firstDay - 360;
		default:
			return 0;
		}
	}

	@Override
	public boolean isComponentEnabled(int componentIndex) {
		// Exactly one component is enabled at a time: the one whose id equals the stored group-by
		// value.
		return (componentIndex == getGroupByValue());
	}

	// group/order by in report

	public void setOrderBy(int index) {
		putInt(orderByKey, index);
	}

	public void setSortDescending(boolean isSortDescending) {
		putBoolean(sortOrderKey, isSortDescending);
	}

	/**
	 * Types with the order option (all but SE and link text overview) default to column 1, the
	 * others to column 0.
	 */
	public int getOrderBy() {
		if (hasOrderOption()) {
			return getInt(orderByKey, 1);
		} else {
			return getInt(orderByKey, 0);
		}
	}

	/** The operation combining the primary and secondary domains: 2 intersection, 3 difference. */
	public int getCombinedOperation() {
		return getOperation();
	}

	public int getDomainsOperation() {
		return getOperation();
	}

	public int getRankFilter() {
		return getRankFilterIndex();
	}

	public int getCompanyIndex() {
		return getCompanyId();
	}

	public boolean[] getColumnsVisible() {
		return getEnabledColumns();
	}

	public boolean[] getColumnEnabledFlags() {
		return getEnabledColumns();
	}

	public int getSortColumn() {
		return getOrderBy();
	}

	/** True for the formats written in pages (PDF). */
	public boolean isPaginatedFormat() {
		return getExtension() == 0;
	}

	public boolean isSortAscending() {
		return !isSortDescending();
	}

	public boolean isSortDescending() {
		// Types with the order option default to ascending, the others to descending.
		if (hasOrderOption()) {
			return getBoolean(sortOrderKey, false);
		} else {
			return getBoolean(sortOrderKey, true);
		}
	}

	public void setRankFilterIndex(int index) {
		putInt(rankFilterKey, index);
	}

	public int getRankFilterIndex() {
		// -100 is returned when no rank filter index has been stored.
		return getInt(rankFilterKey, -100);
	}

	public boolean hasOrderOption() {
		return (getTemplateType() != ReportTemplate.typeSes)
				&& (getTemplateType() != ReportTemplate.typeLinkTextOverview);
	}

	@Override
	public boolean[] getEnabledColumnFlags() {
		if (getTemplateType() == typeReferrers) {
			String st = getString(enabledColumnsKey, null);
			// Referrers fall back to nine enabled columns when the stored string is missing or
			// shorter than 8 characters; otherwise they take getEnabledColumns at the end.
			if (st == null || st.length() < 8)
				return new boolean[] { true, true, true, true, true, true,
						true, true, true };
		}

		else if (getTemplateType() == typeBacklinks) {

			String st = getString(enabledColumnsKey, null);
			// Backlinks start from nine enabled columns when nothing is stored, else from the
			// stored flags; outside advanced mode the three optional columns are turned off in the
			// returned array only, not in the store.
			boolean[] cols = st == null ? new boolean[] { true, true, true,
					true, true, true, true, true, true } : getEnabledColumns();
			if (!isBacklinksAdvanced()) {
				cols[BacklinksReportModel.OPTIONAL_COLUMN_FIRST] = false;
				cols[BacklinksReportModel.OPTIONAL_COLUMN_SECOND] = false;
				cols[BacklinksReportModel.OPTIONAL_COLUMN_THIRD] = false;
			}
			return cols;
		}

		else if (getTemplateType() == typeLinkText) {
			// Link text always reports four enabled columns and ignores stored flags.
			return new boolean[] { true, true, true, true };
		}

		return getEnabledColumns();
	}

	@Override
	public void save(AbstractProject project, ProjectDatabase2 projectDb) {
		// saveInputs runs after the settings are saved and throws if the id is still negative at
		// that point.
		super.save(project, projectDb);
		saveInputs(project.getDatabase().getDataSource(), projectDb);
	}

	// Exclude Empty Sections
	public void setExcludeEmptySections(boolean excludeEmptySections) {
		putBoolean(excludeEmptySectionsKey, excludeEmptySections);
	}

	public boolean isExcludeEmptySections() {
		return getBoolean(excludeEmptySectionsKey, false);
	}

	// charts are only rendered in HTML and PDF
	public boolean hasChartOutput() {
		return isCharts() && (getExtension() == 2 || getExtension() == 0);
	}

	// Backlinks operations
	public boolean isBacklinksAdvanced() {
		return getBoolean(backlinksAdvancedKey, false);
	}

	/**
	 * Turning advanced mode off also resets the operation to -1; turning it on leaves the stored
	 * operation as it was.
	 */
	public void setBacklinksAdvanced(boolean advanced) {
		putBoolean(backlinksAdvancedKey, advanced);
		if (!advanced) {
			putInt(operationKey, -1);
		}
	}

	public void setPrimaryOperation(int operation) {
		putInt(primaryOperationKey, operation);
	}

	@Override
	public boolean isActive() {
		return isEnabled();
	}

	public int getPrimaryOperation() {
		// Both the primary and secondary operations default to 1 when nothing is stored.
		return getInt(primaryOperationKey, 1);
	}

	public void setSecondaryOperation(int operation) {
		putInt(secondaryOperationKey, operation);
	}

	public int getSecondaryOperation() {
		return getInt(secondaryOperationKey, 1);
	}

	@Override
	public void setOperation(int operation) {
		// Advanced mode follows the operation: any value but -1 switches it on and -1 switches it
		// off, which keeps the two keys consistent with setBacklinksAdvanced.
		putBoolean(backlinksAdvancedKey, operation != -1);
		putInt(operationKey, operation);
	}

	@Override
	public int getOperation() {
		return getInt(operationKey, -1);
	}

	@Override
	public void setEnabledColumnFlags(boolean[] cols) {
		// One character per flag, e.g. {true, false, true} is stored as "101"; a null array throws
		// NullPointerException.
		StringBuffer enabledColumns = new StringBuffer(cols.length);
		for (int i = 0; i < cols.length; i++) {
			if (cols[i])
				enabledColumns.append("1");
			else
				enabledColumns.append("0");
		}
		putString(enabledColumnsKey, enabledColumns.toString());
	}

	public boolean[] getEnabledColumns() {

		// all columns are enabled when nothing was stored
		String tmp = getString(enabledColumnsKey, null);
		// With nothing stored every column is enabled, as many as the delegate reports, or 6 when
		// there is no delegate or it reports no columns.
		if (tmp == null) {
			boolean[] temp = new boolean[getTemplateDelegate() != null
					&& getTemplateDelegate().getColumns() != null ? getTemplateDelegate().getColumns().length
					: 6];
			for (int i = 0; i < temp.length; i++)
				temp[i] = true;
			return temp;
		}

		// Once flags are stored a delegate is required; one that reports no columns gives null.
		if (getTemplateDelegate().getColumns() == null)
			return null;

		boolean[] cols = new boolean[getTemplateDelegate().getColumns().length];
		for (int i = 0; i < getTemplateDelegate().getColumns().length; i++) {
			// Stored characters beyond the delegate's column count are ignored and missing ones
			// count as enabled, e.g. "10" with four columns gives true, false, true, true.
			cols[i] = i < tmp.length() ? (tmp.charAt(i) == '1') : true;
		}
		return cols;

	}

		
	/**
	 * Recreates the SE report delegate for the given project
	 * 
	 * @param project
	 */
	@Override
	public void loadFrom(AbstractProject project) {
		
		// Other types, a missing delegate, project or database leave the current delegate
		// unchanged; the old SE delegate is handed to the factory.
		if (getTemplateType() == typeSes
				&& report != null && project != null
				&& project.getDatabase() != null) {
			report = ReportFactory.getInstance().create(
				project.getDatabase().getDataSource(), this, (AbstractTargetReport) report);
		}
	}

	@Override
	public int getFilter(int componentIndex) {

		// Each component's filter is stored under ReportTemplateFilter_ plus its id, e.g.
		// ReportTemplateFilter_5 for BY_CATEGORY; category components default to -2, the "all
		// URLs" entry initialize prepends.
		int defaultValue = 0;

		// category components default to the "all URLs" category
		if (componentIndex == BY_CATEGORY
				|| componentIndex == BY_IT_CATEGORY
				|| componentIndex == BY_LT_CATEGORY
				|| componentIndex == BY_BLO_CATEGORY) {
			defaultValue = -2;
		}
		return getInt("ReportTemplateFilter_" + componentIndex, defaultValue);
	}

	@Override
	public String getBaseFolder() {
		// With the project reports path, getType values 1 and 2 add a trigger or export subfolder,
		// e.g. /reports becomes /reports/trigger, with a separator added only when missing;
		// otherwise the stored path is used.
		String folder = null;

		if (isUseProjectReportsPath()) {
			folder = Project.buildOutputPath(this);

			if (getType() == 1) {
				if (folder.lastIndexOf(File.separator) != (folder.length() - 1))
					folder += File.separator;
				folder += "trigger";
			} else if (getType() == 2) {
				if (folder.lastIndexOf(File.separator) != (folder.length() - 1))
					folder += File.separator;
				folder += "export";
			}
		} else
			folder = getPath();

		return folder;
	}

	/**
	 * Output location for the current template -- format has not been added
	 */
	public String getOutputFolder() {
		// Templetized saving appends the template's path string unless the folder already ends
		// with it, e.g. /out and /out/ both become /out/ followed by that string.
		StringBuffer fullPath = new StringBuffer();

		String output = null;
		if (isUseProjectReportsPath())
			output = Project.buildOutputPath(this);
		else
			output = getBaseFolder();

		if (isSaveTempletized()) {
			int idx = output.lastIndexOf(File.separator);
			String fileNameSuffix = AbstractReportTemplate.getPathString(this);
			if (!output.endsWith(fileNameSuffix)) {
				if (idx == output.length() - 1) {
					fullPath.append(output);
					fullPath.append(fileNameSuffix);
				}
				else {
					fullPath.append(output);
					fullPath.append(File.separator);
					fullPath.append(fileNameSuffix);
				}
			}
			else {
				fullPath.append(output);
			}
		} else
			fullPath.append(output);

		return fullPath.toString();
	}

	/**
	 * Name of the report type.
	 */
	@Override
	public String getDisplayNameForType() {
		// Indexes reportNames by type id, so an id outside 0 to 9 throws
		// ArrayIndexOutOfBoundsException.
		int recommendedType = getTemplateType();
		return reportNames[recommendedType];
	}

	
	@Override
	public String getSubtitle(AbstractProject project) {
		return "";
	}
	
	// Column Order
	public void setColumnOrder(int[] columnOrder) {

		// Stored as ids joined by ';', e.g. {2, 0, 1} becomes "2;0;1", which getColumnOrder2
		// parses back.
		StringBuffer columnOrderKeyBuffer = new StringBuffer();
		for (int i = 0; i < columnOrder.length; i++) {
			if (i != 0) {
				columnOrderKeyBuffer.append(";");
			}
			columnOrderKeyBuffer.append(columnOrder[i]);
		}

		putString(columnOrderValueKey, columnOrderKeyBuffer.toString());
	}

	public int[] getColumnOrder2() {

		// With nothing stored the default order is used; an empty stored string gives an empty
		// array, and a non-numeric token throws NumberFormatException.
		String columnOrder = getString(columnOrderValueKey, null);
		int[] columnOrderArray = null;

		if (columnOrder == null) {
			// if Column order was not set, get the default column order
			return getDefaultColumnOrder();
		} else {
			StringTokenizer columnOrderTokenizer = new StringTokenizer(
					columnOrder, ";");
			int i = 0;
			columnOrderArray = new int[columnOrderTokenizer.countTokens()];
			while (columnOrderTokenizer.hasMoreTokens()) {
				String s = columnOrderTokenizer.nextToken();
				columnOrderArray[i++] = Integer.parseInt(s);
			}
			return columnOrderArray;
		}
	}

	/**
	 * Referrers and backlinks use nine columns in natural order; other types take 0 up to the
	 * delegate's column count, so they need a delegate that reports columns.
	 */
	private int[] getDefaultColumnOrder() {
		switch (getTemplateType()) {
			case ReportTemplate.typeReferrers :
				return new int[] {0,1,2,3,4,5,6,7,8};
			case ReportTemplate.typeBacklinks:
				return new int[] {0,1,2,3,4,5,6,7,8};
			default:
				int[] columnOrderArray = new int[getTemplateDelegate().getColumns().length];
				for (int i = 0; i < columnOrderArray.length; i++) {
					columnOrderArray[i] = i;
				}
				
				return columnOrderArray;
		}
	}
	
	// Show Only Summary
	public boolean isShowOnlySummary() {
		return getBoolean(showOnlySummaryKey, false);
	}

	public void setShowOnlySummary(boolean showOnlySummary) {
		putBoolean(showOnlySummaryKey, showOnlySummary);
	}

	// Exclude Summary
	public boolean isExcludeSummary() {
		return getBoolean(excludeSummaryKey, false);
	}

	public void setExcludeSummary(boolean excludeSummary) {
		putBoolean(excludeSummaryKey, excludeSummary);
	}

	@Override
	public boolean isSendable() {
		// Only domains and ref info templates are sendable.
		return (getTemplateType() == ReportTemplate.typeDomains)
				|| (getTemplateType() == ReportTemplate.typeRefInfo);
	}
	
	// Show Common URLS
	public boolean isShowCommonUrls() {
		return getBoolean(showCommonUrlsKey, false);
	}

	public void setShowCommonUrls(boolean showCommonUrls) {
		putBoolean(showCommonUrlsKey, showCommonUrls);
	}	
	
	public boolean supportsSorting() {
		// Sorting is offered for every type except indexed pages, ref info, domains and link text
		// overview.
		return (getTemplateType() != ReportTemplate.typeIndexedPages
				&& getTemplateType() != ReportTemplate.typeRefInfo
				&& getTemplateType() != ReportTemplate.typeDomains
				&& getTemplateType() != ReportTemplate.typeLinkTextOverview);
	}
	
	
	/**
	 * The same pair of format ids hasChartOutput accepts: 0 (PDF) and 2 (HTML).
	 */
	public static boolean isPdfOrHtml(int extension) {
		return extension == 0 ||
			   extension == 2;
	}
	

	/**
	 * The settings stored under an old key (a key of keyMap) move to the key the project's
	 * database names them by.
	 */
	public void translateKeys(java.util.Map keyMap, com.evdevel.db.ProjectDatabase2 database) {
		// A null map does nothing; an old key whose removal returns null is dropped without adding
		// a value under the new key.
		if (keyMap == null)
			return;
		for (java.util.Iterator it = keyMap.keySet().iterator(); it.hasNext();) {
			Object oldKey = it.next();
			Object value = settings.RemoveKey(oldKey);
			if (value != null)
				settings.PutKeyValue(keyMap.get(oldKey), value);
		}
	}

	/* The names the wizards and menus use for the members above. */

	private final static String optionKey = "ReportTemplateOption";

	public Color getFilterValueColor(int filterId, int value) { return getCategoryColor(filterId, value); }
	/** True when the report offers the referrer rank filter (see hasOrderOption). */
	public boolean hasReferrerFilter() { return hasOrderOption(); }
	/**
	 * True except for domains, ref info and indexed pages, following isDisplayableType.
	 */
	public boolean supportsColorUrls() { return isDisplayableType(); }
	/** The types whose writers leave out empty sections. */
	public boolean supportsExcludeEmpty() {
		// True for SE, link text, link text overview, referrers by SE and backlinks overview;
		// false for every other type.
		switch (getTemplateType()) {
		case typeSes: case typeLinkText: case typeLinkTextOverview: case typeReferrersBySe: case typeBacklinksOverview:
			return true;
		default:
			return false;
		}
	}
	/** The types whose writers have a summary section (SE and link text). */
	public boolean hasSummary() { return getTemplateType() == typeSes || getTemplateType() == typeLinkText; }
	/** The types whose chart takes a time and value range (see isSpecialReportType). */
	public boolean isChartSetupAvailable() { return isSpecialReportType(); }
	/**
	 * True only when charts are on and the format is HTML or PDF.
	 */
	public boolean isShowChart() { return hasChartOutput(); }
	/** The chart's time range: its range index and its start day (0 for all the data). */
	public int getGraphInterval() { return getChartTimeRangeIndex(); }
	public int getGraphDate() { return getChartStartDateFromRange(); }
	/** With no range chosen, the chart spans all the data. */
	public int getDefaultGraphInterval() { return RANGE_ALL; }
	/**
	 * 0 pairs with the all-data range, whose start day getChartStartDateFromRange also gives as 0.
	 */
	public int getDefaultGraphDate() { return 0; }
	/** 2 intersection, 3 difference of the primary and secondary inputs (see setOperation). */
	public void setDomainOperation(int operation) { setOperation(operation); }
	/**
	 * Writes the same operation key as setDomainOperation, so the two share one stored value and
	 * both switch advanced mode.
	 */
	public void setDetailLevel(int operation) { setOperation(operation); }
	/**
	 * Stored under optionKey as a plain integer.
	 */
	public void setOption(int option) { putInt(optionKey, option); }
	/** The day the report is made for (see setJulianDay). */
	public void setOrderType(int julianDay) { setJulianDay(julianDay); }
	/** A custom number of days back is chosen as the compared day (see getPrevDayValue, -2). */
	public boolean isDefineOrder() { return isCustomPreviousDate(); }
	public void setDefineOrder(boolean flag) { setCustomPreviousDate(flag); }
	/**
	 * The number of days counted back when the compared day is the custom -2 choice of
	 * getPrevDayValue.
	 */
	public int getHistoryCount() { return getCustomPreviousDateValue(); }
	public void setHistoryCount(int days) { setCustomPreviousDateValue(days); }
	/**
	 * Returns the raw stored previous day, so -1 or -2 can come back; getPrevDayValue resolves
	 * those into an actual day.
	 */
	public int getCompareDate() { return getPrevDay(); }
	public boolean isShowChanges() { return isShowComparison(); }
	/**
	 * Saves only the input rows, without the settings written by save, and throws like saveInputs
	 * while the id is negative.
	 */
	public void saveData(DatabaseOperation db, ProjectDatabase2 projectDb) { saveInputs(db, projectDb); }
}
