/*
 * Presents backlink data for a project as one of seven output panels, chosen by a view type,
 * framed by a date range panel, a side bar of filters and a split pane with a details area. Filter
 * state lives in two places that are kept in step: syncFiltersFromReport and reset copy MainReport
 * values into the widgets, while update and the widget callbacks write widget values back to the
 * report. A filter change marks the output panel dirty and runs refreshOutputFromFilters, while a
 * changed date range sets needsReload so that apply or refresh3 queue the date panel and output
 * panel as actions on the owner. fetchBacklinks loads rows for the chosen dates, and the matches
 * methods test a row against the current filter widgets. Filter settings can be saved to a string
 * table and applied again later, deferred until the output panel is ready.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.data.DateCondition;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.event.DataListener;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.CategoryFilter;
import com.evdevel.linkmanager.ui.DatePanel;
import com.evdevel.linkmanager.ui.FilterCombo;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.RankChangeFilter;
import com.evdevel.linkmanager.ui.ReferrerRankFilter;
import com.evdevel.linkmanager.ui.SummaryTable;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.treetable.SortEvent;
import com.evdevel.ui.treetable.TreeSortListener;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.ClipboardUtil;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.RefreshVector;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.UrlOpener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * One section of the main report. The same class serves every view type, and viewType decides
 * which output panel it hosts and how the side bar is built.
 */
public class BacklinksView extends AbstractSectionPanel {
	/**
	 * View types passed to the constructor. They pick the output panel subclass, the title icon
	 * and the label, and VIEW_OVERVIEW also gets a shorter display filter list and no column
	 * selector.
	 */
	final static public int VIEW_TREE = 0;
	final static public int VIEW_TABLE = 1;
	final static public int VIEW_OVERVIEW = 2;
	final static public int VIEW_CATEGORIES = 3;
	final static public int VIEW_IP = 4;
	final static public int VIEW_TARGET = 5;
	final static public int VIEW_DOMAIN_SUMMARY = 6;

	/**
	 * Indexes into the display filter combo for every view except the overview, in the same order
	 * as filterItems in createSidePanel. The overview list has only nine entries, and there
	 * entries 7 and 8 mean up and down rather than text and image links.
	 */
	final static public int FILTER_ALL_URLS = 0;
	final static public int FILTER_NORMAL = 1;
	final static public int FILTER_NEW = 2;
	final static public int FILTER_ADDED = 3;
	final static public int FILTER_REMOVED = 4;
	final static public int FILTER_NO_LINKS = 5;
	final static public int FILTER_CHANGED = 6;
	final static public int FILTER_TEXT_LINKS =7;
	final static public int FILTER_IMAGE_LINKS = 8;
	final static public int FILTER_NOFOLLOW_LINKS =9;
	final static public int FILTER_FOLLOW_LINKS =10;
	final static public int FILTER_QUERY = 11;
	final static public String LIST_SEPARATOR =",";
	final static public String LAST_EXPORT_PATH_KEY = "MainReport.LastExportPath";
	final static public String COLUMN_WIDTH_KEY = "MainReport.ColumnWidth";
	/**
	 * The column index is appended to this key, so column 3 is stored under
	 * "MainReport.DetailColumnWidth3".
	 */
	final static public String DETAIL_COLUMN_WIDTH_KEY = "MainReport.DetailColumnWidth";
	/**
	 * Read once in createSidePanel to seed the criteria and sub-criteria of the text filter, with
	 * 0 as the default for both.
	 */
	final static public String SELECTED_FILTER_INDEX_KEY = "MainReport.SelectedFilterIndex";
	final static public String SELECTED_FILTER_INDEX_1_KEY = "MainReport.SelectedFilterIndex1";
	final static public String COLUMN_SORT_KEY = "MainReport.ColumnSort";
	final static public String COLUMN_SORT_ORDER_KEY = "MainReport.ColumnSortOrder";
	final static public String DISPLAY_FILTER_INDEX_KEY ="MainReport.DisplayFilterIndex";
	final static public String OUTPUT_DIVIDER_LOCATION_KEY = "MainReport.OutputDividerLocation";
	final static public String REFERRER_RANK_FILTER_KEY = "MainReport.ReferrerRankFilter";
	final static public String CSV_SEPARATOR_IS_TAB_KEY = "MainReport.CSVSeparatorIsTab";
	final static public String CSV_CUSTOM_SEPARATOR_KEY = "MainReport.CSVCustomSeparator";
	/**
	 * Written in update from the expansion state of the summary table.
	 */
	final static public String SHOW_STATISTICS_DETAILS_KEY = "MainReport.ShowStatisticsDetails";

	protected MainReport mainReport; 
	private UIOutputViewManager outputViewManager;
	private TreePanel viewHost;
	protected DatePanel filterView;
	private JPanel headerPanel;
	private FilterCombo displayFilterCombo;
	protected FilterComponent filterComponent;
	private ReferrerFilter referrerFilter;
	private ReferrerRankChangeFilter rankChangeFilter;
	private AbstractClearFiltersButton clearFiltersButton;
	private DisplayFilterListener displayFilterListener;
	private JPanel sidePanel;
	private CategoryFilter categoryFilter; 
	private AbstractBacklinksOutputPanel outputPanel; 
	private SummaryTable summaryTable;
	/**
	 * Despite their names, outputFilterData holds the project end date (the date panel's selected
	 * date) and categoryFilterData holds the start date (its compare date). syncFiltersFromReport
	 * compares them with the project values by reference, not by equals.
	 */
	protected DataRangeFilter outputFilterData = new DataRangeFilter(-1, false);
	protected DataRangeFilter categoryFilterData = new DataRangeFilter(-1, false);
	/**
	 * Static, so it is shared by every view and reassigned by each constructor.
	 */
	static ResourceBundle resourceBundle;

	private JSplitPane splitPane;
	private JComponent contentComponent;
	private JButton columnSelectButton;
	private int viewType;
	/**
	 * needsRefresh means some filter widget differed from the report and the output must run
	 * again. needsReload means a date range object changed. Both are cleared at the start of
	 * syncFiltersFromReport and at the end of apply and refresh3.
	 */
	private boolean needsRefresh;
	private boolean needsReload;
	private ReferrerCategoryResultset categoryResultset;
	/**
	 * False only while refreshOutputFromFilters runs; read through isRefreshEnabled.
	 */
	private boolean refreshEnabled = true;
	/**
	 * -1 until matchesRankChange first needs it. After that the day is cached for the life of the
	 * view and is not recomputed.
	 */
	int todayJulianDay = -1;
	private BrowserOpenerListener browserOpener;
	private ContactDetailsNavigator contactDetailsNavigator;
	private ReciprocalRelationCreator reciprocalRelationCreator;
	private CopyLinkAddress copyLinkAddress;
	private ExportToCSVAction exportToCSVAction;
	private ExportLinksToCSVAction exportLinksToCSVAction;
	private ExportSummaryToCSVAction exportSummaryToCSVAction;
	private ColumnSortListener treeTableListener;

	public static final String FILTER_COMPONENT_TEXT_DISPLAY = "display filter index";
	public static final String CATEGORY_FILTER_ID = "category filter id";
	public static final String FILTER_COMPONENT_TEXT = "filter component text";
	public static final String FILTER_COMPONENT_CRITERIA = "filter component criteria";
	public static final String FILTER_COMPONENT_SUBCRITERIA = "filter component subcriteria";
	public static final String REFERRER_FILTER_INDEX = "referrer filter index";
	public static final String REFERRER_CHANGE_FILTER_INDEX = "referrer change filter index";
	
	/**
	 * Settings handed to restoreSettings before the view could apply them; applyPendingSettings
	 * consumes and clears them.
	 */
	private Hashtable pendingSettings;

	/**
	 * The output panel must exist before the category filter, date panel and summary table are
	 * wired to it. A viewType outside 0 to 6 matches no case and leaves outputPanel null.
	 */
	public BacklinksView(MainReport report, TreePanel host,
			UIOutputViewManager manager, int viewType) {
		super(report);

		this.mainReport= report;
		this.outputViewManager = manager;
		this.viewHost = host;
		resourceBundle = Application.getResourceBundle();
		this.viewType = viewType;

		// output view
		switch (this.viewType){
		case VIEW_TREE:
			this.outputPanel = new BacklinksTreeOutputPanel(this.mainReport, this);
			break;
		case VIEW_TABLE:
			this.outputPanel = new BacklinksTableOutputPanel(this.mainReport, this);
			break;
		case VIEW_OVERVIEW:
			this.outputPanel = new BacklinksOverviewOutputPanel(this.mainReport, this);
			break;
		case VIEW_CATEGORIES:
			this.outputPanel = new BacklinksCategoriesOutputPanel(this.mainReport, this);
			break;
		case VIEW_IP:
			this.outputPanel = new BacklinksIPOutputPanel(this.mainReport, this);
			break;
		case VIEW_TARGET:
			this.outputPanel = new BacklinksTargetOutputPanel(this.mainReport, this);
			break;
		case VIEW_DOMAIN_SUMMARY:
			this.outputPanel = new BacklinksDomainSummaryOutputPanel(this.mainReport, this);
		}

		this.categoryFilter = new CategoryFilter();
		// The output panel is told when the selected category changes.
		this.categoryFilter.SetCategoryChangeListener(outputPanel);

		// filter view
		this.filterView = new DatePanel(report, this.viewHost, this, 1);

		// The date panel is the model registered with the host, and the output panel is added as
		// its chart, so date panel refreshes drive the output.
		this.viewHost.addModel(this.filterView);
		this.filterView.addChart(this.outputPanel);

		// create split pane
		this.splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		this.splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) {
				// laid out at once: a layout that also resizes the pane (the header growing as the
				// dates load) spreads the old sizes instead and drops the move
				splitPane.doLayout();
				// saveDividerLocation writes the new position to the report only while this view
				// is shown.
				saveDividerLocation();
			}
		});
 
		// The summary table reads from the same output panel; getFirstComponent later ties it to
		// the panel's table.
		this.summaryTable = new SummaryTable(this.outputPanel, false);
		
		AbstractUserInterface.enableOneTouchExpand(this.splitPane);
	}


	/**
	 * The date panel, not this view, serves as the model.
	 */
	@Override
	public PanelModel getModel(){
		return this.filterView;
	}

	/**
	 * Built lazily, and the same panel is returned on every later call.
	 */
	@Override
	public JPanel createHeaderPanel(){
		if (this.headerPanel == null){
			this.headerPanel = this.filterView.createRangePanel();
		}
		return this.headerPanel;
	}

	/**
	 * Returns the very same panel as the header, with date input help attached, so header and
	 * footer are one component.
	 */
	@Override
	public JPanel createFooterPanel(){
		if (this.headerPanel == null){
			createHeaderPanel();
		}
		this.mainReport.attachDateInputHelp(this.headerPanel);
		return this.headerPanel;
	}

	@Override
	public ChartBase getController(){
		return this.outputPanel;
	}

	/**
	 * Builds a new left panel on each call. Non-overview views place the summary table under the
	 * output, while the overview places its scroll component there. The split pane then gets the
	 * left panel on top and either the details panel or the overview scroll component below.
	 */
	@Override
	public JComponent getFirstComponent(){
		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(this.outputPanel.getMainPanel(), BorderLayout.CENTER);
		if(this.viewType!=VIEW_OVERVIEW){
			this.summaryTable.SynchronizeWithTable(this.outputPanel.getTable());
			JPanel statsPanelParent = new JPanel(new BorderLayout());
			statsPanelParent.add(this.summaryTable, BorderLayout.NORTH);
			leftPanel.add(statsPanelParent, BorderLayout.SOUTH);			
		} else {
			leftPanel.add(((BacklinksOverviewOutputPanel)this.outputPanel).getScrollComponent(),BorderLayout.SOUTH);
			leftPanel.revalidate();
		}

		this.splitPane.setTopComponent(leftPanel);
		// The cast in the else branch requires that only an overview panel reports withSummary as
		// false.
		if (this.outputPanel.withSummary){
			this.splitPane.setBottomComponent(this.outputPanel.getDetailsPanel());
		}
		else{
			this.splitPane.setBottomComponent(((BacklinksOverviewOutputPanel)this.outputPanel).getScrollComponent());
		}

		this.contentComponent = this.splitPane;

		return this.contentComponent;
	}

	/**
	 * Builds the content on first use, then attaches report help on every call.
	 */
	@Override
	public JComponent getMainComponent(){
		if (this.contentComponent == null){
			getFirstComponent();
		}
		this.mainReport.attachReportHelp(this.contentComponent);
		return this.contentComponent;
	}

	/**
	 * Creates a new side panel and new filter widgets on each call. createToolPanel calls it only
	 * when no side panel exists yet, so the widget fields belong to one side panel.
	 */
	@Override
	public JPanel createSidePanel(){
		this.sidePanel = new JPanel(new WrapLayout(FlowLayout.LEFT));
		this.sidePanel.addComponentListener(new ComponentAdapter(){
			@Override
			public void componentResized(ComponentEvent e) {
				// The listener is removed while the panel repaints and added again afterwards.
				sidePanel.removeComponentListener(this);
				sidePanel.repaint();
				sidePanel.addComponentListener(this);
			}
		});

		JPanel displayFilterPanel = new JPanel(new BorderLayout(2, 0));
		String[] filterItems = null;
		String[] filterIcons = null;

		// filter pane
		JPanel componentPanel = new JPanel(new BorderLayout());

		// filterItems and filterIcons are parallel arrays, so entry i of one must match entry i of
		// the other. The non-overview lists have 12 entries for FILTER_ALL_URLS through
		// FILTER_QUERY, and the overview lists have 9.
		if(this.viewType != VIEW_OVERVIEW){
			filterItems =  new String[] {
					Message.Arg(resourceBundle, "filter.allurls"),
					Message.Arg(resourceBundle, "normal"),
					Message.Arg(resourceBundle, "filter.new"),
					Message.Arg(resourceBundle, "added"),
					Message.Arg(resourceBundle, "removed"),
					Message.Arg(resourceBundle, "no.links"),
					Message.Arg(resourceBundle, "changed"),
					Message.Arg(resourceBundle, "text.links"),
					Message.Arg(resourceBundle, "image.links"),
					Message.Arg(resourceBundle, "nofollow.links"),
					Message.Arg(resourceBundle, "follow.links"),
					Message.Arg(resourceBundle, "query")
			};
			filterIcons =  new String[] {
					"com/evdevel/ui/images/all_urls.png",
					"com/evdevel/ui/images/normal_urls.png",
					"com/evdevel/ui/images/added.png",
					"com/evdevel/ui/images/added_urls.png",
					"com/evdevel/ui/images/removed_urls.png",
					"com/evdevel/ui/images/dropped.png",
					"com/evdevel/ui/images/changed.png",
					"com/evdevel/ui/images/text_links.png",
					"com/evdevel/ui/images/image_links.png",
					"com/evdevel/ui/images/nofolow.png",
					"com/evdevel/ui/images/normal_urls.png",
					"com/evdevel/ui/images/keyword-filter.png"
			};

		} else {
			filterItems =  new String[] {
					Message.Arg(resourceBundle, "filter.allurls"),
					Message.Arg(resourceBundle, "normal"),
					Message.Arg(resourceBundle, "filter.new"),
					Message.Arg(resourceBundle, "added"),
					Message.Arg(resourceBundle, "removed"),
					Message.Arg(resourceBundle, "no.links"),
					Message.Arg(resourceBundle, "changed"),
					Message.Arg(resourceBundle, "up"),
					Message.Arg(resourceBundle, "down")
			};

			filterIcons = new String[] {
					"com/evdevel/ui/images/all_urls.png",
					"com/evdevel/ui/images/normal_urls.png",
					"com/evdevel/ui/images/added.png",
					"com/evdevel/ui/images/added_urls.png",
					"com/evdevel/ui/images/removed_urls.png",
					"com/evdevel/ui/images/dropped.png",
					"com/evdevel/ui/images/changed.png",
					"com/evdevel/ui/images/moved-up.png",
					"com/evdevel/ui/images/moved-down.png"
			};
		}

		this.displayFilterCombo = new FilterCombo(filterItems, filterIcons);
		displayFilterCombo.setFocusable(false);
		displayFilterPanel.add(this.displayFilterCombo, BorderLayout.CENTER);

		// The listener has an enabled flag so that code can set the combo index without causing a
		// refresh or a write back to the report.
		this.displayFilterListener = new DisplayFilterListener();

		// Referrer Filter
		this.referrerFilter = new ReferrerFilter();
		// Rank Change Filter
		this.rankChangeFilter =  new ReferrerRankChangeFilter();

		this.displayFilterCombo.addActionListener(this.displayFilterListener);

		// Criteria are added in order: domain at 0, URL path at 1 and link text at 2. These
		// indexes are what SELECTED_FILTER_INDEX_KEY and the report's selected filter index refer
		// to.
		this.filterComponent = new FilterComponent();
		this.filterComponent.AddCriteria(Message.Arg(resourceBundle, "csv.domain"), null); // domain

		this.filterComponent.AddCriteria(Message.Arg(resourceBundle, "url.path"), null); //URL Path

		this.filterComponent.AddCriteria(Message.Arg(resourceBundle, "link.text"), null); // link text

		this.filterComponent.SetSelectedIndex(
				this.mainReport.getProject().getStorage().getInt(SELECTED_FILTER_INDEX_KEY, 0),
				this.mainReport.getProject().getStorage().getInt(SELECTED_FILTER_INDEX_1_KEY, 0));

		componentPanel.add(this.filterComponent, BorderLayout.CENTER);

		this.sidePanel.add(displayFilterPanel);

		JLabel categHL = new JLabel(Message.Arg(Application.getResourceBundle(), "categ.filter"));
		categHL.setToolTipText(Message.Arg(Application.getResourceBundle(), "categ"));
		categHL.setVerticalAlignment(JLabel.CENTER);
		this.sidePanel.add(categHL);
		this.sidePanel.add(this.categoryFilter);
		this.sidePanel.add(componentPanel);
		this.sidePanel.add(this.referrerFilter);
		this.sidePanel.add(this.rankChangeFilter);

		//column selector
		if(this.viewType!=VIEW_OVERVIEW){
			// The column selector appears only outside the overview. It gets a fixed 24 by 22 size
			// on Windows and a smaller margin on Mac.
			this.columnSelectButton = new JButton(IconSet.COLUMN_SELECT_ICON);
			this.columnSelectButton.setFocusable(false);
			this.columnSelectButton.setToolTipText(Message.Arg(AbstractApplication.getResourceBundle(),"currentrank.selectcolumns.title")); 

			if(SystemInfo.isWindows()){
				this.columnSelectButton.setMinimumSize(new Dimension(24, 22));
				this.columnSelectButton.setMaximumSize(new Dimension(24, 22));
				this.columnSelectButton.setPreferredSize(new Dimension(24, 22));
				this.columnSelectButton.setSize(new Dimension(24, 22));
			}
			if(SystemInfo.isMac()){
				this.columnSelectButton.setMargin(new Insets(3, 4, 3, 4));
			}
			this.sidePanel.add(this.columnSelectButton);
			this.columnSelectButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					// The button's only action is clearSelection2 on the output panel.
					BacklinksView.this.outputPanel.clearSelection2();

				}
			});
		}

		// Resets the report first, then the widgets. Each widget whose callback would refresh or
		// write back is muted while its value is set. -100 is the "all rankings" case in
		// matchesReferrerFilter. One reapplyFilters at the end replaces the refreshes the muted
		// callbacks would have made.
		this.clearFiltersButton = new AbstractClearFiltersButton(AbstractApplication.getResourceBundle())
		{
			@Override
			public void ClearFilters() {
				mainReport.setDisplayFilterIndex(FILTER_ALL_URLS);
				mainReport.setSelectedFilterIndex(0);
				mainReport.setSourceType(0);
				mainReport.setSearchText("");
				mainReport.setReportStage(0);
				mainReport.setRankThreshold(0);
				mainReport.setReferrerRankFilter(-100);
				displayFilterListener.setEnabled(false);
				displayFilterCombo.setSelectedIndex(FILTER_ALL_URLS);
				displayFilterListener.setEnabled(true);
				categoryFilter.SelectIndex(0);
				filterComponent.SetSelectedIndex(0, 0);
				filterComponent.SetFilterText("");				
				// Disable and Enable bracket the change so that RefreshAfterFilterSelection does
				// nothing for it.
				referrerFilter.Disable();
				referrerFilter.SetSelectedIndex(-100);
				referrerFilter.Enable();
				rankChangeFilter.SetSelectedIndex(0);
				outputPanel.reapplyFilters();
			}
		};

		this.sidePanel.add(Box.createHorizontalStrut(1));
		this.sidePanel.add(this.clearFiltersButton);

		if (SystemInfo.isWindows())
			this.sidePanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		
		return this.sidePanel;
	}

	/**
	 * Ensures the side panel exists before help is attached, so the tool panel and side panel are
	 * the same object.
	 */
	@Override
	public JPanel createToolPanel(){
		if (this.sidePanel == null){
			createSidePanel();
		}
		this.mainReport.attachInputPanelHelp(this.sidePanel);
		return this.sidePanel;
	}

	/**
	 * A row passes only when both the referrer filter and the rank change filter accept it.
	 * Today's Julian day is computed once and reused for every row afterwards.
	 */
	public boolean matchesRankChange(IRankChange r){
		if (this.todayJulianDay == -1){
			JulianDay jd = new JulianDay();
			this.todayJulianDay = jd.GetJulianDay();
		}
		return matchesReferrerFilter(r) && RankChangeFilter.Matches(r, this.todayJulianDay, this.rankChangeFilter.GetSelectedIndex());
	}

	/**
	 * Decodes the referrer filter index. -3000, -2000 and -1000 select changed, improved and
	 * dropped. -100 selects all. 100 and up means an exact rank, 0 to 99 means a rank above the
	 * index, and any other negative value means a rank below its absolute value.
	 */
	private boolean matchesReferrerFilter(IRankChange backlink){
		int filterIndex = this.referrerFilter.GetSelectedIndex();
		
		switch (filterIndex){
		// All three change cases need a previous rank date (not -1) and a current rank other than
		// -1. A lower number is a better rank, so rank 3 with previous rank 7 counts as improved,
		// and rank 9 with previous rank 4 counts as dropped.
		case -3000:
			// changed
			if ((backlink.GetDateOfPreviousRank() != -1) && 
					(backlink.GetRank() != backlink.GetPreviousRank()) &&
					(backlink.GetRank() != -1))
				return true;
			else
				return false;
		case -2000:
			// improved
			if ((backlink.GetDateOfPreviousRank() != -1) && 
					(backlink.GetRank() < backlink.GetPreviousRank()) &&
					(backlink.GetRank() != -1))
				return true;
			else
				return false;
		case -1000:
			// dropped
			if ((backlink.GetDateOfPreviousRank() != -1) && 
					(backlink.GetRank() > backlink.GetPreviousRank()) &&
					(backlink.GetRank() != -1))
				return true;
			else
				return false;
		case -100: // all rankings
			return true;
		default:
			// Index 105 keeps only rows with rank 5.
			if (filterIndex >= 100) // [+nn]
				return backlink.GetRank() == filterIndex - 100;
			// Index 10 keeps rows with rank 11 or more.
			if (filterIndex >= 0) // above [+n]
				return backlink.GetRank() > filterIndex;
			// Index -10 keeps rows with rank below 10, which includes a rank of -1.
			if (filterIndex < 0) 
				return backlink.GetRank() < -filterIndex;
		}

		return false;
	}

	@Override
	public UIOutputViewManager getOutputViewManager(){
		return outputViewManager;
	}
	
	public void reloadData(){
		// New range objects are assigned, so the next sync sees a change by reference.
		// setDateRange is called with persistence off, and needsReload lets the next refresh3
		// run.
		this.outputFilterData = new DataRangeFilter(-1, false);
		// categoryFilterData is passed as the start of the range and outputFilterData as its end.
		// The output and date panel refresh before the flag is set.
		this.categoryFilterData = new DataRangeFilter(-1, false);
		((Project)this.mainReport.getProject()).setDateRange(this.categoryFilterData, this.outputFilterData, false);
		this.outputPanel.refreshView();
		this.filterView.refresh();
		
		this.needsReload = true;
	}

	
	/**
	 * Runs on each project event. It invalidates the cache and registers the sender with the date
	 * panel. Dates are refreshed only when the project changed. The category list is flagged as
	 * stale on a category or project change, so that the next loadCategories refills the combo.
	 */
	public void onProjectEvent(DataListener eventSender){
		((Project)this.mainReport.getProject()).invalidateCache(eventSender, false); //invalidate cache
		this.filterView.addListener(eventSender);
		if (eventSender != null && eventSender.hasChange(DatabaseChangeInfo.kProjectChanged)){
			this.filterView.refresh();
		}
		if (eventSender != null && (eventSender.hasChange(DatabaseChangeInfo.kCategoriesChanged) || eventSender.hasChange(DatabaseChangeInfo.kProjectChanged))){
			if (this.categoryResultset != null)
				this.categoryResultset.SetInSync(false);

			this.categoryFilter.SetRefreshNeeded(true);
		} 
	}

	/**
	 * The result set is fetched again on every call, but the combo is refilled only when it was
	 * flagged as stale or is empty. This keeps the user's selection when nothing changed.
	 */
	protected void loadCategories(CachedDatabaseBase database){
		this.categoryResultset = ((Project)this.mainReport.getProject()).getDatabase().refreshReferrerCategories(false, database);
		if (this.categoryFilter.IsRefreshNeeded() || this.categoryFilter.getItemCount() == 0){
			this.categoryFilter.SetCategories(this.categoryResultset.GetValuesAsVector());
		}
	}

	/**
	 * Needs loadCategories to have run first, since categoryResultset is null until then.
	 */
	public Vector getCategoryValues(){
		return this.categoryResultset.GetValuesAsVector();
	}

	public ReferrerCategory getReferrerCategory(int id){
		return this.categoryResultset.GetReferrerCategory(id);
	}

	public void resetOutputSort(){
		this.outputPanel.updateSort();
	}

	/** The view loads again as when it is shown: its dates first, then its output (see apply). */
	@Override
	public void reload() {
		apply();
	}

	public void reloadOutput() {
		this.outputPanel.selectReferrerRow();
	}
	

	/**
	 * Returns at once when the date panel is invalid. Otherwise it reads pending differences from
	 * the report, pushes all report values into the widgets, and loads dates if the panel is
	 * unloaded or editable. It then queues work: the date panel always, then the output panel only
	 * when filters changed and the dates did not. For example, a changed search text alone gives
	 * needsRefresh true, so the output runs after the dates in the same task.
	 */
	public void apply() {
		if (!this.filterView.isPanelValid()) 
			return;

		syncFiltersFromReport();
		reset();

		((Project)getOwner().getProject()).setReportOutputView(getOwner(), this.outputViewManager);
		// Loading the project dates replaces both range objects, so the date panel is given the
		// new ones and later reference comparisons match.
		if (!this.filterView.isLoaded() ||
			this.filterView.isEditable()
		) {  
			((Project)getOwner().getProject()).loadBacklinkDates(false);
			this.outputFilterData = ((Project)this.mainReport.getProject()).getEndDate();
			this.categoryFilterData = ((Project)this.mainReport.getProject()).getStartDate();
			this.filterView.setSelectedDate(outputFilterData, true);
			this.filterView.setCompareDate(categoryFilterData, true);
		}
		// The dates load before the output, in one task: a later task of the report replaces one
		// that waits.
		Vector actions = new RefreshVector();
		actions.add(this.filterView);

		// When the dates changed, only the date panel is queued here. When nothing changed, the
		// output is refreshed in place and the referrer row is selected again.
		if(!this.needsReload){
			//refresh data
			if (this.needsRefresh)
				actions.add(outputPanel);
			else {
				this.refreshOutputFromFilters();
				this.outputPanel.selectReferrerRow(); 
			}
		}
		getOwner().addActions(actions);
		
		// The flags are cleared only after the actions are queued, because the branches above read
		// them.
		this.needsRefresh = false;
		this.needsReload = false;		
	}

	@Override
	public void refresh3() {
		if (!this.filterView.isPanelValid()) 
			return;

		// Runs only after reloadData has set needsReload. Otherwise this refresh is a no-op.
		if(!this.needsReload)
			return;
		
		syncFiltersFromReport();
		reset();

		((Project)getOwner().getProject()).setReportOutputView(getOwner(), this.outputViewManager);
		
		// The reloaded ranges from reloadData are pushed into the date panel, and needsRefresh is
		// forced so that the output panel is queued below.
		if(this.needsReload) {
			this.filterView.setSelectedDate(outputFilterData, true);
			this.filterView.setCompareDate(categoryFilterData, true);
			this.needsRefresh = true;
		}
		if (this.needsRefresh)
			getOwner().addAction(outputPanel);
		else {
			if(!this.needsReload){
				this.refreshOutputFromFilters();
			}
			this.outputPanel.selectReferrerRow(); 
		}
		
		this.needsRefresh = false;
		this.needsReload = false;		
	}

	/**
	 * Hiding writes the widget state back to the report through update, but only if the view was
	 * loaded. Showing reads the report again, restores sort and column widths, and marks the
	 * output dirty when dates or filters changed while the view was hidden. super.setShown runs
	 * last, so isShown still gives the old state while the branches decide.
	 */
	@Override
	public void setShown(boolean shown) {
		if (isShown() && !shown) { // hide
			if (isLoaded())
				update();
		}
		else if (!isShown() && shown) { // show
			syncFiltersFromReport();
			this.outputPanel.updateSort(); 
			// A dirty flag that is already pending is taken by consumeDirty. Only when none is
			// pending does the view set one from its own flags.
			if (!this.outputPanel.consumeDirty())
				this.outputPanel.setDirty(this.needsRefresh || this.needsReload);
			this.restoreColumnWidths();			
		}

		super.setShown(shown);
	}

	/**
	 * Each widget is compared with its report value. Any difference is copied into the widget and
	 * sets needsRefresh. The flags start cleared, so they describe only this call.
	 */
	private void syncFiltersFromReport() {
		this.needsRefresh = false; 
		this.needsReload = false;
		if (this.displayFilterCombo.getSelectedIndex() != this.mainReport.getDisplayFilterIndex() && this.viewType!=VIEW_OVERVIEW) {
			this.displayFilterListener.setEnabled(false);
			this.displayFilterCombo.setSelectedIndex(this.mainReport.getDisplayFilterIndex());
			this.displayFilterListener.setEnabled(true);

			this.needsRefresh = true;
		}

		if (this.referrerFilter.GetSelectedIndex() != this.mainReport.getReferrerRankFilter()) {
			this.referrerFilter.SetSelectedIndex(this.mainReport.getReferrerRankFilter());
			this.needsRefresh = true;
		}

		if (this.rankChangeFilter.GetSelectedIndex() != this.mainReport.getRankThreshold()) {
			this.rankChangeFilter.SetSelectedIndex(this.mainReport.getRankThreshold());
			this.needsRefresh = true;
		}

		if (this.filterComponent.GetSelectedCriteria() != this.mainReport.getSelectedFilterIndex() || 
				this.filterComponent.GetSelectedSubCriteria() != this.mainReport.getSourceType()) {
			this.filterComponent.SetSelectedIndex(this.mainReport.getSelectedFilterIndex(), this.mainReport.getSourceType());
			this.needsRefresh = true;
		}

		// The search text is compared only when both sides are non-null, and a null on either side
		// is left as it is.
		if ((this.filterComponent.GetFilterText() != null) && (this.mainReport.getSearchText() != null) && (this.filterComponent.GetFilterText().compareTo(this.mainReport.getSearchText()) != 0)) {
			this.filterComponent.SetFilterText(this.mainReport.getSearchText());
			this.needsRefresh = true;
		}

		if (this.getCategoryFilter().getSelectedIndex() != this.mainReport.getReportStage()) {
			// A report stage past the end of the category list is not selected, but the output is
			// still marked for refresh.
			if (this.getCategoryFilter().getItemCount() > this.mainReport.getReportStage())
				this.getCategoryFilter().SelectIndex(this.mainReport.getReportStage());
			this.needsRefresh = true;
			this.outputPanel.setDirty(true);
		}

		// The date ranges are compared by reference. A new range object counts as a change even if
		// it holds the same dates, and reloadData relies on this.
		if (this.outputFilterData != ((Project)this.mainReport.getProject()).getEndDate()) {
			this.outputFilterData = ((Project)this.mainReport.getProject()).getEndDate();
			this.needsReload = true;
		}

		if (this.categoryFilterData != ((Project)this.mainReport.getProject()).getStartDate()) {
			this.categoryFilterData = ((Project)this.mainReport.getProject()).getStartDate();
			this.needsReload = true;
		} 
	}

	/**
	 * Unlike syncFiltersFromReport, this sets every widget from the report without comparing and
	 * without touching the category filter. The display combo and referrer filter are muted so
	 * that this does not start a refresh.
	 */
	@Override
	public void reset(){
		if (this.viewType!=VIEW_OVERVIEW) {
			this.displayFilterListener.setEnabled(false);
			this.displayFilterCombo.setSelectedIndex(this.mainReport.getDisplayFilterIndex());
			this.displayFilterListener.setEnabled(true);
		}

		this.referrerFilter.Disable();
		this.referrerFilter.SetSelectedIndex(this.mainReport.getReferrerRankFilter());
		this.referrerFilter.Enable();

		this.rankChangeFilter.SetSelectedIndex(this.mainReport.getRankThreshold());

		this.filterComponent.SetSelectedIndex(this.mainReport.getSelectedFilterIndex(), this.mainReport.getSourceType());
		this.filterComponent.SetFilterText(this.mainReport.getSearchText());

		this.outputPanel.updateSort();
		restoreColumnWidths();
		restoreDividerLocation();
	}

	public void restoreDividerLocation(){
		int pos = this.mainReport.getOutputDividerLocation();
		this.splitPane.setDividerLocation(pos);
	}

	public void saveDividerLocation(){
		// only the shown view's divider is kept: a hidden one has not been laid out
		if (!isShown())
			return;
		int pos = this.splitPane.getDividerLocation();
		this.mainReport.setOutputDividerLocation(pos);
	}

	/**
	 * Default widths are 30 for column 0, 200 for column 1, 400 for column 2 and 150 for the rest.
	 * A stored width overrides the default, so column 3 with nothing stored gets 150.
	 */
	private void restoreColumnWidths(){
		int width;
		int count = this.outputPanel.getDetailTable().getColumnCount();
		TableColumnModel columns =  this.outputPanel.getDetailTable().getColumnModel();
		for (int column = 0; column < count; column++)
		{
			if (column == 2)
			{
				width = 400;
			}
			else if (column == 1)
			{
				width = 200;
			}
			else if (column == 0)
			{
				width = 30;
			}
			else {
				width = 150;
			}

			// saveColumnWidths stores these values as decimal strings, which getInt reads back
			// here.
			width = this.mainReport.getProject().getStorage().getInt(DETAIL_COLUMN_WIDTH_KEY+column, width);

			columns.getColumn(column).setPreferredWidth(width);
			columns.getColumn(column).setWidth(width);
		}

	}

	/**
	 * Does nothing while the output table has no columns. The report receives the widget values
	 * and date range only when this view is shown. The view update, column widths and summary
	 * expansion state are saved whether or not it is shown.
	 */
	@Override
	public void update() {
		if (this.outputPanel.getTable().getColumnCount() <= 0) 
			return;

		if (isShown()) {
			this.mainReport.setOutputDividerLocation(this.splitPane.getDividerLocation());
			
			if(this.viewType!=VIEW_OVERVIEW){
				this.mainReport.setDisplayFilterIndex(this.displayFilterCombo.getSelectedIndex()); 
			}
			this.mainReport.setSelectedFilterIndex(this.filterComponent.GetSelectedCriteria());
			this.mainReport.setSourceType(this.filterComponent.GetSelectedSubCriteria());
			this.mainReport.setSearchText(this.filterComponent.GetFilterText());
			this.mainReport.setReportStage(this.getCategoryFilter().getSelectedIndex());
			((Project)this.mainReport.getProject()).setDateRange(this.categoryFilterData, this.outputFilterData, this.mainReport.isDateRangePersistent());
			this.mainReport.setReferrerRankFilter(this.referrerFilter.GetSelectedIndex());
		}

		this.outputPanel.updateView();

		saveColumnWidths();
		if(this.getSummaryTable().GetExpansionButton()!=null){
			boolean selected = this.getSummaryTable().GetExpansionButton().IsExpanded();
			this.mainReport.getProject().getStorage().putBoolean(SHOW_STATISTICS_DETAILS_KEY, selected);			
		}
	}

	/**
	 * Saves the preferred widths, not the current ones, because restoreColumnWidths sets both from
	 * the saved value.
	 */
	private void saveColumnWidths(){
		int width, count = this.outputPanel.getDetailTable().getColumnCount();
		TableColumnModel columns = this.outputPanel.getDetailTable().getColumnModel();
		for (int column = 0; column < count; column++){
			width = columns.getColumn(column).getPreferredWidth();
			this.mainReport.getProject().getStorage().putString(DETAIL_COLUMN_WIDTH_KEY+column, Integer.toString(width, 10));
		}
	}

	/**
	 * The view counts as done once its dates are loaded and the output panel reports ready.
	 */
	public boolean isDone(){
		return this.filterView.isLoaded() && this.outputPanel.isReady();
	}

	/**
	 * Returns an icon resource path rather than text, and null for an unknown view type.
	 */
	@Override
	public String getTitle() {
		switch (this.viewType){
		case VIEW_TREE:
			return "com/evdevel/ui/images/tree.png"; 
		case VIEW_TABLE:
			return "com/evdevel/ui/images/table.png"; 
		case VIEW_OVERVIEW:
			return "com/evdevel/ui/images/table2.png";
		case VIEW_CATEGORIES:
			return "com/evdevel/ui/images/tree2.png";
		case VIEW_IP:
			return "com/evdevel/ui/images/tree2-blue.png";
		case VIEW_TARGET:
			return "com/evdevel/ui/images/tree.png";
		case VIEW_DOMAIN_SUMMARY:
			return "com/evdevel/ui/images/table.png";
		}
		return null;
	}

	@Override
	public String getLabel() {
		// Returns null for an unknown view type.
		switch (this.viewType){
		case VIEW_TREE:
			return Message.Arg(Application.getResourceBundle(), "ref.view.domain");//Tree View
		case VIEW_TABLE:
			return Message.Arg(Application.getResourceBundle(), "ref.view.ref"); //ReferrerView
		case VIEW_OVERVIEW:
			return Message.Arg(Application.getResourceBundle(), "ref.view.overview");//Overview View
		case VIEW_CATEGORIES:
			return  Message.Arg(Application.getResourceBundle(), "ref.cat.rank");//Ranking by Category View
		case VIEW_IP:
			return  Message.Arg(Application.getResourceBundle(), "ref.ip");//IP Address View
		case VIEW_TARGET:
			return  Message.Arg(Application.getResourceBundle(), "ref.view.target");//Target Tree View
		case VIEW_DOMAIN_SUMMARY:
			return  Message.Arg(Application.getResourceBundle(), "ref.view.domainsummary");//Domain Summary View    
		}
		return null;
	}

	/**
	 * With a null date, a condition is built from the date panel's current selected and compare
	 * dates. The start and end are then stored on the project, and persistence follows the report
	 * setting.
	 */
	public void addEntry(DateCondition date) {
		// Until the date panel has handed on its dates, they stand as the panel holds them (as
		// fetchBacklinks reads them).
		if (date == null) {
			date = new DateCondition(DateCondition.TYPE_DATE);
			date.setDate(this.filterView.getSelectedDate());
			date.setCompareDate(this.filterView.getCompareDate());
		}
		((Project)getOwner().getProject()).setDateRange(date.getStart(), date.getEnd(), this.mainReport.isDateRangePersistent());
	}

	/**
	 * A new rank change choice refreshes the output first and is recorded in the report
	 * afterwards.
	 */
	class ReferrerRankChangeFilter extends RankChangeFilter {
		@Override
		public void FilterData() {
			BacklinksView.this.outputPanel.setDirty(true);
			BacklinksView.this.refreshOutputFromFilters();
			BacklinksView.this.mainReport.setRankThreshold(GetSelectedIndex());
		}
	}

	/**
	 * mEnabled lets the view set the selection itself without the callback refreshing the output
	 * or overwriting the report's referrer rank filter.
	 */
	class ReferrerFilter extends ReferrerRankFilter {
		private boolean mEnabled = true;

		ReferrerFilter() {
			super(true);
		}

		public void Enable() {
			this.mEnabled = true;
		}

		public void Disable() {
			this.mEnabled = false;
		}

		@Override
		public void RefreshAfterFilterSelection() {
			if (this.mEnabled) {
				BacklinksView.this.outputPanel.setDirty(true);
				BacklinksView.this.refreshOutputFromFilters();
				BacklinksView.this.mainReport.setReferrerRankFilter(GetSelectedIndex());
			}
		}
	}

	/**
	 * Ignores events while muted. Outside the overview it also ignores a selection equal to the
	 * report's current index, so it refreshes only on a real change. The overview refreshes on
	 * every event and never writes its index to the report.
	 */
	class DisplayFilterListener implements ActionListener {
		private boolean enabled = true;

		public DisplayFilterListener() {
		}

		public void setEnabled(boolean _state) {
			this.enabled = _state;
		}

		public void actionPerformed(ActionEvent e) {
			if (!this.enabled) 
				return;

			int index = BacklinksView.this.displayFilterCombo.getSelectedIndex();

			if (BacklinksView.this.viewType!=VIEW_OVERVIEW && 
				index == BacklinksView.this.mainReport.getDisplayFilterIndex()
			)
				return;

			BacklinksView.this.outputPanel.setDirty(true);
			BacklinksView.this.refreshOutputFromFilters();

			if(BacklinksView.this.viewType!=VIEW_OVERVIEW){
				BacklinksView.this.mainReport.setDisplayFilterIndex(index);
			}
		}
	}

	/**
	 * The output reselects rows for the current display filter only if it was dirty, and callers
	 * set the dirty flag just before calling. The panel is marked dirty again afterwards.
	 * refreshEnabled reads false for the duration of the call.
	 */
	public void refreshOutputFromFilters(){
		this.refreshEnabled = false;
		boolean mustRefresh = this.outputPanel.consumeDirty();
		if (mustRefresh)
			this.outputPanel.selectRow(this.displayFilterCombo.getSelectedIndex());
		this.outputPanel.setDirty(true);
		this.refreshEnabled = true;
	}

	/**
	 * Any change to the text filter marks the output dirty and refreshes it.
	 */
	class FilterComponent extends ExtendedFilterPane {
		public FilterComponent() {
			super(Application.getResourceBundle());
		}

		@Override
		public void FilterData() { 
			BacklinksView.this.outputPanel.setDirty(true);
			BacklinksView.this.refreshOutputFromFilters();
		}
	}

	boolean matchesFilterText(String domain){
		String filterText = this.filterComponent.GetFilterText();
		if ((filterText == null) || (filterText.length() == 0))
			return true;

		switch (this.filterComponent.GetSelectedSubCriteria()){
		case 0: // contains
			return domain.toLowerCase().indexOf(filterText.toLowerCase()) != -1;
		case 1: // equals
			return domain.toLowerCase().equals(filterText.toLowerCase());
		case 2: // begins with
			return domain.toLowerCase().startsWith(filterText.toLowerCase());
		case 3: // regular expression
			try {
				return domain.matches(filterText);
			}
			catch (Exception ex){
				// bad expression
				return true;
			}
		default:
			return true;
		}
	}

	MainReport getMainReport(){
		return this.mainReport;
	}

	SummaryTable getSummaryTable(){
		return this.summaryTable;
	}

	FilterComponent getFilterComponent(){
		return this.filterComponent;
	}

	FilterCombo getDisplayFilterCombo(){
		return this.displayFilterCombo;
	}

	String askCsvSeparator(){
		CsvSeparatorDialog dialog = new CsvSeparatorDialog();
		return dialog.showSeparatorDialog();
	}


	//browser opener support
	BrowserOpenerListener getBrowserOpener() {
		if (this.browserOpener == null)
			this.browserOpener = new BrowserOpenerListener();

		return this.browserOpener;
	}

	class BrowserOpenerListener extends AbstractAction{
		BrowserOpenerListener(){
			putValue(NAME, Application.getResourceBundle().getString("open.in.browser"));
		}

		public void actionPerformed(ActionEvent e){
			openInBrowser();
		}
	}
	
	//contact details navigator
	public ContactDetailsNavigator getContactDetailsNavigator() {
		if (this.contactDetailsNavigator == null)
			this.contactDetailsNavigator = new ContactDetailsNavigator();

		return this.contactDetailsNavigator;
	}

	/**
	 * The icon is loaded through the system class loader from the classpath.
	 */
	public class ContactDetailsNavigator extends AbstractAction{
		ContactDetailsNavigator(){
			super(Application.getResourceBundle().getString("view.contact.details"),
					new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/show-contact16.png")));
		}

		public void actionPerformed(ActionEvent e){
			showContactDetails();
		}
	}

	//reciprocal relation creator
	public ReciprocalRelationCreator getReciprocalRelationCreator() {
		if (this.reciprocalRelationCreator == null)
			this.reciprocalRelationCreator = new ReciprocalRelationCreator();

		return this.reciprocalRelationCreator;
	}

	public class ReciprocalRelationCreator extends AbstractAction{
		ReciprocalRelationCreator(){
			super(Application.getResourceBundle().getString("create.rel"),
					new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/linking.png")));
		}

		public void actionPerformed(ActionEvent e){
			// Works on the first title of the output's selection and does nothing when there is
			// none.
			String siteAddress = BacklinksView.this.outputPanel.getFirstTitle();
			if (siteAddress == null)
				return;

			((Project)BacklinksView.this.mainReport.getProject()).showReciprocalLinks(siteAddress);
		}
	}

	CopyLinkAddress getCopyLinkAddress() {
		if (this.copyLinkAddress == null)
			this.copyLinkAddress = new CopyLinkAddress();

		return this.copyLinkAddress;
	}

	class CopyLinkAddress extends AbstractAction{
		public CopyLinkAddress(){
			putValue(NAME, Message.Arg(Application.getResourceBundle(),"copy.link"));
		}

		public void actionPerformed(ActionEvent e){
			copyLinkAddress();
		}
	}
	
	/**
	 * Copies the first title of the selection and does nothing when nothing is selected.
	 */
	public void copyLinkAddress(){
		String copyLink = this.outputPanel.getFirstTitle();
		if (copyLink == null)
			return;
		ClipboardUtil.copy(copyLink);
		
	}

	public void openInBrowser(){
		String siteAddress = this.outputPanel.getFirstTitle();
		if (siteAddress == null)
			return;

		UrlOpener urlOpener = new UrlOpener(Application.getResourceBundle()); 
		if (siteAddress.indexOf("://") != -1)
			urlOpener.openUrl(siteAddress);
		else
			urlOpener.openUrl("http://" + siteAddress);        
	}

	/**
	 * Uses the second title of the selection, not the first, as the target domain.
	 */
	public void showContactDetails(){
		String contactAddress = this.outputPanel.getSecondTitle();
		if (contactAddress == null)
			return;

		((Project)this.mainReport.getProject()).showTargetDomain(contactAddress);
	}

	/**
	 * Exports the output rows. It checks the licence first, then opens a save dialog in the last
	 * export folder or the application folder, adds the extension, confirms any overwrite, records
	 * the folder and writes the file.
	 */
	class ExportToCSVAction extends AbstractAction{
		public ExportToCSVAction(){
			putValue(NAME, Application.getResourceBundle().getString("kw.export"));//name of the action
		}

		public void actionPerformed(ActionEvent e){
			if (!LicenseManager.isEnterpriseOrHigher()){
				UserInterface.DisplayFeatureNotAvailableMessage();
				return;
			}

			String folder = Application.GetApplicationStorage().getString(LAST_EXPORT_PATH_KEY, Application.GetApplicationFolder());
			JFileChooser dlg = new JFileChooser(folder);
			dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (dlg.showSaveDialog(UserInterface.GetFrame()) != JFileChooser.APPROVE_OPTION){
				return;
			}

			File file = dlg.getSelectedFile();
			if (file == null){
				return;
			}

			// The folder is read before the extension is added, which leaves the parent unchanged.
			String filePath = file.getParent();
			// The extension is added only when the name has no dot at all. "links" becomes
			// "links." plus the extension, while "links.txt" is kept as typed.
			if (!file.getName().toLowerCase().endsWith("." + com.evdevel.linkmanager.reports.ReportRenderer.csvExtension()) &&
					(file.getName().indexOf(".") == -1)){
				file = new File(file.getParent(), file.getName() + "." + com.evdevel.linkmanager.reports.ReportRenderer.csvExtension());
			}

			if (file.exists() && !Overwrite()){
				return;
			}

			// The folder is recorded only after the overwrite check passes, so a cancelled export
			// does not change it.
			Application.GetApplicationStorage().setString(LAST_EXPORT_PATH_KEY, filePath);
			BacklinksView.this.outputPanel.exportRowsToCsv(file);
		}

		/**
		 * Only an explicit OK allows overwriting; Cancel or closing the dialog returns false.
		 */
		private boolean Overwrite(){
			if (JOptionPane.showConfirmDialog(UserInterface.GetFrame(),
					Message.Arg(resourceBundle, "file.overwrite"),
					Message.Arg(resourceBundle, "warning"),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
				return false;
			return true;
		}  

	}

	
	/**
	 * Follows the same dialog, extension and overwrite steps as the row export, but hands the file
	 * to exportFile.
	 */
	class ExportLinksToCSVAction extends AbstractAction{
		public ExportLinksToCSVAction(){
			putValue(NAME, Application.getResourceBundle().getString("export.links.csv"));//name of the action
		}

		public void actionPerformed(ActionEvent e){
			if (!LicenseManager.isEnterpriseOrHigher()){
				UserInterface.DisplayFeatureNotAvailableMessage();
				return;
			}

			String folder = Application.GetApplicationStorage().getString(LAST_EXPORT_PATH_KEY, Application.GetApplicationFolder());
			JFileChooser dlg = new JFileChooser(folder);
			dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (dlg.showSaveDialog(UserInterface.GetFrame()) != JFileChooser.APPROVE_OPTION){
				return;
			}

			File file = dlg.getSelectedFile();
			if (file == null){
				return;
			}

			String filePath = file.getParent();
			if (!file.getName().toLowerCase().endsWith("." + com.evdevel.linkmanager.reports.ReportRenderer.csvExtension()) &&
					(file.getName().indexOf(".") == -1)){
				file = new File(file.getParent(), file.getName() + "." + com.evdevel.linkmanager.reports.ReportRenderer.csvExtension());
			}

			if (file.exists() && !Overwrite()){
				return;
			}

			Application.GetApplicationStorage().setString(LAST_EXPORT_PATH_KEY, filePath);
			BacklinksView.this.outputPanel.exportFile(file);
		}

		private boolean Overwrite(){
			if (JOptionPane.showConfirmDialog(UserInterface.GetFrame(),
					Message.Arg(resourceBundle, "file.overwrite"),
					Message.Arg(resourceBundle, "warning"),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
				return false;
			return true;
		}  

	}
	
	/**
	 * Follows the same steps with a fixed ".csv" extension instead of the renderer's, and writes
	 * through saveToCsv.
	 */
	class ExportSummaryToCSVAction extends AbstractAction{
		public ExportSummaryToCSVAction(){
			putValue(NAME, ((Application.getResourceBundle())).getString("export.summary.csv"));
		}

		public void actionPerformed(ActionEvent e){
			if (!LicenseManager.isEnterpriseOrHigher()){
				UserInterface.DisplayFeatureNotAvailableMessage();
				return;
			}

			String folder = Application.GetApplicationStorage().getString(LAST_EXPORT_PATH_KEY, Application.GetApplicationFolder());
			JFileChooser dlg = new JFileChooser(folder);
			dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (dlg.showSaveDialog(UserInterface.GetFrame()) != JFileChooser.APPROVE_OPTION){
				return;
			}

			File file = dlg.getSelectedFile();
			if (file == null){
				return;
			}

			String filePath = file.getParent();
			// As in the other exports, "summary" becomes "summary.csv", while any name containing
			// a dot is left alone.
			if (!file.getName().toLowerCase().endsWith(".csv") &&
					(file.getName().indexOf(".") == -1)){
				file = new File(file.getParent(), file.getName() + ".csv");
			}

			if (file.exists() && !Overwrite()){
				return;
			}

			Application.GetApplicationStorage().setString(LAST_EXPORT_PATH_KEY, filePath);
			BacklinksView.this.outputPanel.saveToCsv(file);
		}

		private boolean Overwrite(){
			if (JOptionPane.showConfirmDialog(UserInterface.GetFrame(),
					Message.Arg(resourceBundle, "file.overwrite"),
					Message.Arg(resourceBundle, "warning"),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
				return false;
			return true;
		}  
	}

	public AbstractAction getExportToCSVAction() {
		if (this.exportToCSVAction == null)
			this.exportToCSVAction = new ExportToCSVAction();

		return this.exportToCSVAction;
	}

	public AbstractAction getExportLinksToCSVAction() {
		if (this.exportLinksToCSVAction == null)
			this.exportLinksToCSVAction = new ExportLinksToCSVAction();

		return this.exportLinksToCSVAction;
	}

	
	public AbstractAction getExportSummaryToCSVAction() {
		if (this.exportSummaryToCSVAction == null)
			this.exportSummaryToCSVAction = new ExportSummaryToCSVAction();

		return this.exportSummaryToCSVAction;
	}

	ColumnSortListener getTreeTableListener(){
		if (this.treeTableListener == null)
			this.treeTableListener = new ColumnSortListener();
		return this.treeTableListener;
	}

	public class ColumnSortListener implements TreeSortListener{
		public void sortChanged(SortEvent evt){
			// The sort column is passed to sortByColumn, then the display filter row is re-selected.
			// The header is repainted only when the sort came from a header click.
			BacklinksView.this.outputPanel.sortByColumn(evt.getColumn());
			BacklinksView.this.outputPanel.selectRow(BacklinksView.this.displayFilterCombo.getSelectedIndex());
			MouseEvent mouseEvent = evt.getMouseEvent();
			if (mouseEvent != null){
				if(mouseEvent.getSource()instanceof JTableHeader){
					((JTableHeader)mouseEvent.getSource()).repaint();
				}
			}
		}
	}	

	/**
	 * Reads both dates from the date panel, so the fields follow whatever the panel currently
	 * shows. Categories are loaded before the fetch.
	 */
	public Collection fetchBacklinks(DelegatingDatabase database, boolean forTree){
		this.outputFilterData = this.filterView.getSelectedDate();
		this.categoryFilterData = this.filterView.getCompareDate();
		// every output reads the referrer categories (getReferrerCategory) and the category filter lists them
		loadCategories(database);
		Collection backlinks = ((Project)this.mainReport.getProject()).fetchBacklinks(database, this.mainReport.getPrimaryLinks(),
				this.mainReport.getSecondaryLinks(),
				this.categoryFilterData, this.outputFilterData,
				this.mainReport.getLayoutMode(), forTree);

		// Below the Standard licence, a result of more than 50 rows is cut to the first 50 in
		// iteration order, so 120 rows become 50. A null result or one of 50 rows or fewer is
		// returned unchanged.
		if (backlinks != null && !LicenseManager.isStandardOrHigher() && backlinks.size() > 50) {
			Collection filteredLinks = new ArrayList();

			int i = 0;
			for (Object link : backlinks) {
				filteredLinks.add(link);
				i++;

				if (i ==50)
					break;
			}

			return filteredLinks;
		}

		return backlinks;
	} 
	
	
	public void setRefreshEnabled(boolean refreshEnabled)
	{
		this.refreshEnabled = refreshEnabled;
	}

	public boolean isRefreshEnabled()
	{
		return this.refreshEnabled;
	} 

	public void resetOutput() {
		this.outputPanel.refreshData(); 
	}

	public CategoryFilter getCategoryFilter(){
		return this.categoryFilter;
	}

	/**
	 * A null or empty keyword list accepts every domain. Otherwise the first keyword that matches
	 * returns true, and result stays false when none match.
	 */
	public boolean matchesKeywords(String domain, Vector keywords) {
		if (keywords == null || keywords.size() == 0)
			return true;

		boolean result = false;
		Keyword keyword;

		for (Object object : keywords) {
			keyword = (Keyword) object;
			if (Keyword.Matches(domain, keyword))
				return true;
		}

		return result;
	}
	
	
	/**
	 * Every value is stored as a string, and applySettings parses each of them back with
	 * Integer.parseInt, except the filter text. The category is saved by its id rather than its
	 * position, so it survives a reordered list.
	 */
	public Hashtable getSettings(){
		Hashtable settings = new Hashtable();
		
		settings.put(FILTER_COMPONENT_TEXT_DISPLAY, Integer.toString(this.displayFilterCombo.getSelectedIndex()));
		settings.put(CATEGORY_FILTER_ID, Integer.toString(this.categoryFilter.GetSelectedCategory().GetId()));
		settings.put(FILTER_COMPONENT_TEXT, this.filterComponent.GetFilterText());
		settings.put(FILTER_COMPONENT_CRITERIA, Integer.toString(this.filterComponent.GetSelectedCriteria()));
		settings.put(FILTER_COMPONENT_SUBCRITERIA, Integer.toString(this.filterComponent.GetSelectedSubCriteria()));
		settings.put(REFERRER_FILTER_INDEX, Integer.toString(this.referrerFilter.GetSelectedIndex()));
		settings.put(REFERRER_CHANGE_FILTER_INDEX, Integer.toString(this.rankChangeFilter.GetSelectedIndex()));
		
		return settings;
	}
	
	/**
	 * Applies settings deferred by restoreSettings, then drops them so they run only once.
	 */
	public void applyPendingSettings(){
		if (this.pendingSettings != null){
			applySettings(this.pendingSettings);
			this.pendingSettings = null;
		}
	}
	
	/**
	 * Settings wait while the output is not ready or the category list is stale, because a
	 * category id cannot be selected until the list is filled. Only the immediate path calls
	 * reapplyFilters.
	 */
	public void restoreSettings(Hashtable settings){
		if (!this.outputPanel.isReady() || this.categoryFilter.IsRefreshNeeded()){
			this.pendingSettings = settings;
		}
		else{
			applySettings(settings);
			this.outputPanel.reapplyFilters();
		}
	}
	
	/**
	 * Every key written by getSettings must be present, since a missing value makes
	 * Integer.parseInt throw. The report is updated before each widget, and the display combo and
	 * referrer filter are muted while they are set. The overview view does not write its display
	 * index to the report.
	 */
	public void applySettings(Hashtable settings){
		this.displayFilterListener.setEnabled(false);
		int value = Integer.parseInt((String)settings.get(FILTER_COMPONENT_TEXT_DISPLAY));
		//setting the value on the filter index
		if(this.viewType!=VIEW_OVERVIEW)
			this.mainReport.setDisplayFilterIndex(value);
		//setting the value on the combo box
		this.displayFilterCombo.setSelectedIndex(value); 
		this.displayFilterListener.setEnabled(true);
		this.categoryFilter.SelectCategory(Integer.parseInt((String)settings.get(CATEGORY_FILTER_ID)));
		this.filterComponent.SetSelectedIndex(Integer.parseInt((String)settings.get(FILTER_COMPONENT_CRITERIA)),
											  Integer.parseInt((String)settings.get(FILTER_COMPONENT_SUBCRITERIA)));
		this.filterComponent.SetFilterText((String)settings.get(FILTER_COMPONENT_TEXT));
		this.referrerFilter.Disable();
		value =  Integer.parseInt((String)settings.get(REFERRER_FILTER_INDEX));
		this.mainReport.setReferrerRankFilter(value);
		this.referrerFilter.SetSelectedIndex(value);
		this.referrerFilter.Enable();
		value =  Integer.parseInt((String)settings.get(REFERRER_CHANGE_FILTER_INDEX));
		this.mainReport.setRankThreshold(value);
		this.rankChangeFilter.SetSelectedIndex(value);		
	}
	
	
}
