/*
 * Builds a report panel that charts, for each target domain or target URL, how many backlinks it
 * had on each selected update date. A target tree, a referrer tree and a chart are chained: the
 * target selection decides which referrers are listed, and the referrer selection plus the chosen
 * dates decide which counts are plotted. The referrer list can be narrowed by category, rank and
 * search text. Project changes arrive either at once through onProjectChanged or merged into
 * pendingEvent by queueEvent and replayed by processQueuedEvents. Either path marks cached result
 * sets out of sync and hands the panels to reload to addActions. The panels share linksEvolution,
 * targetDomains, targetUrls, selectedTargetIds, filteredReferrerIds, referrerIds and selectedDays:
 * prepareData and loadData write them, and the chart reads them.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.Chart;
import com.evdevel.charts.ChartControlPanel;
import com.evdevel.charts.SeriesStyle;
import com.evdevel.charts.RangeNavigator;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.data.InputData;
import com.evdevel.event.DataListener;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.ProjectChangeEvent;
import com.evdevel.event.ReportInputChangeListener;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.charts.ALMChart;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.LinksCountEvolutionResultSet;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.LinkManagerEvent;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.project.ReferrerIDReader;
import com.evdevel.linkmanager.project.TargetInputReader;
import com.evdevel.linkmanager.util.ColoredTimeSeries;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.ActionCategory;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.ColorScheme;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.FindByStringPanel;
import com.evdevel.ui.InputTreeNode;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.RangeCombo;
import com.evdevel.ui.RangeControlPanel;
import com.evdevel.ui.TimeRangeDialog;
import com.evdevel.ui.TimeRangeHost;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreeEntry;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpItem;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.DomainParser;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.RefreshVector;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;

public class TargetDomainChart extends ToolPanelBase
{

	/**
	 * Fallback series colours, used when a series brings no colour of its own. getColorForIndex
	 * wraps the index modulo the array length, so with these 69 entries index 70 picks the second
	 * colour.
	 */
	public static Color PALETTE[] =
	{
		new Color(51, 102, 0), new Color(153, 153, 0), new Color(153, 51, 0), new Color(153, 0, 51), new Color(153, 0, 153),
		new Color(0, 0, 153), new Color(0, 153, 153), new Color(0, 204, 153), new Color(51, 204, 0), new Color(204, 204, 0),
		new Color(204, 153, 0), new Color(204, 102, 0), new Color(204, 0, 102), new Color(204, 0, 204), new Color(153, 0, 204),
		new Color(0, 0, 204), new Color(0, 102, 204), new Color(0, 153, 204), new Color(0, 204, 204), new Color(0, 255, 51),
		new Color(204, 255, 0), new Color(255, 204, 0), new Color(255, 153, 0), new Color(255, 102, 0), new Color(255, 0, 102),
		new Color(204, 0, 255), new Color(153, 0, 255), new Color(0, 51, 255), new Color(0, 153, 255), new Color(0, 204, 255),
		new Color(51, 255, 204), new Color(51, 255, 51), new Color(204, 255, 51), new Color(204, 255, 51), new Color(255, 204, 51),
		new Color(255, 153, 51), new Color(255, 153, 51), new Color(255, 51, 153), new Color(255, 51, 255), new Color(153, 51, 255),
		new Color(102, 0, 255), new Color(51, 51, 255), new Color(51, 153, 255), new Color(51, 204, 255), new Color(102, 255, 204),
		new Color(102, 255, 153), new Color(204, 255, 102), new Color(255, 204, 102), new Color(255, 153, 102),
		new Color(255, 102, 153), new Color(255, 102, 255), new Color(153, 102, 255), new Color(102, 102, 255),
		new Color(102, 153, 255), new Color(153, 255, 204), new Color(204, 255, 153), new Color(255, 255, 153),
		new Color(255, 153, 153), new Color(255, 153, 255), new Color(204, 153, 255), new Color(153, 153, 255),
		new Color(153, 204, 255), new Color(153, 255, 255), new Color(204, 255, 204), new Color(255, 255, 204),
		new Color(255, 204, 204), new Color(255, 204, 255), new Color(204, 204, 255), new Color(204, 255, 255)
	};
	/**
	 * Project-settings keys for two pixel positions: the chart/legend divider inside the chart and
	 * the divider between the target and referrer trees.
	 */
	private static final String CHART_LEGEND_DIV_KEY = "TargetDomainChart.ChartLegendDiv";
	private static final String DIVIDER_LOCATION_KEY = "TargetDomainChart.DividerLocation";
	private static final String SLASH = "/";
	/**
	 * Tree divider position last read from settings. A value of 0 or less means none was stored,
	 * and restoreSettings then falls back to defaultDividerRatio.
	 */
	private int dividerLocation;
	private double defaultDividerRatio = .5d;
	private TargetInputPanel targetPanel;
	private ReferrerInputPanel referrerPanel;
	/**
	 * Project change merged while waiting for processQueuedEvents. queueEvent ORs flags into it,
	 * and processQueuedEvents sets it back to null once it has been handled.
	 */
	private LinkManagerEvent pendingEvent;
	private RangeControlPanel chartView;
	private BacklinksChart chart;

	/**
	 * Target URL ids resolved from the target tree; only the key set is used. When it is null or
	 * empty, ReferrerInputPanel.loadData builds no referrer groups, so the referrer tree stays
	 * empty.
	 */
	private Hashtable selectedTargetIds = null;

	/**
	 * Referrer ids handed to linksEvolution for counting. When the referrer selection resolves to
	 * nothing, this is set to referrerIds, meaning every referrer currently shown in the tree.
	 */
	private ArrayList filteredReferrerIds = null;
	private JSplitPane splitPane;
	/**
	 * Current referrer sort. Column 0 sorts by name and column 1 by rank (the default, set in the
	 * constructor). rebuildTree, the context menu and the state save/restore code all share this
	 * object.
	 */
	private DomainGroupComparator sortSettings = new DomainGroupComparator();
	private SearchComponent searchPanel;
	private JPanel searchHolder;
	private JLabel titleLabel;

	private ReferrerFilter referrerFilter = new ReferrerFilter();
	/**
	 * Palette cursor. refreshSeries resets it to 0, and each new style that getSeriesStyle creates
	 * advances it by one.
	 */
	private int seriesColorIndex;
	private CategoryFilter categoryFilter;
	private AbstractClearFiltersButton clearFiltersButton;
	private ReferrerCategoryResultset referrerCategories;
	private ArrayList rangeOptions;
	private TargetDomainChart owner;

	/**
	 * Day frames that loadData has already walked in the current pass. The links-count lookups
	 * take this list to combine incremental frames.
	 */
	private ArrayList selectedDays = new ArrayList();
	private TargetURLResultSet targetUrls;

	private TargetDomainResultSet targetDomains;

	/**
	 * Starts out as an empty result set. ReferrerInputPanel.prepareData replaces it with the one
	 * returned by refreshLinksCountEvolution.
	 */
	private LinksCountEvolutionResultSet linksEvolution = new LinksCountEvolutionResultSet(0, 1, 2, 3);

	/**
	 * Ids of every referrer URL that the last rebuildTree accepted into the tree.
	 * loadReferrerSelection uses it as the fallback for filteredReferrerIds.
	 */
	private ArrayList referrerIds = new ArrayList();
	/**
	 * Stores that turn tree selections into database ids. Both are keyed with a prefix built from
	 * getReportId().
	 */
	private TargetInputReader targetSelectionStore;
	private ReferrerIDReader referrerSelectionStore;
	/**
	 * Shown in place of a referrer URL path that is empty or just "/".
	 */
	private static String ALL_PAGES_LABEL = " "
			+ Message.Arg(Application.getBundle(), "index.page");

	private static final String SORT_ORDER_KEY = "TargetDomainChart.ReferrerInputPanel.SortOrder";
	private static final String SORT_CRITERIA_KEY = "TargetDomainChart.ReferrerInputPanel.SortCriteria";
	private static final String FILTER_INDEX_KEY = "TargetDomainChart.ReferrerInputPanel.FilterIndex";
	
	/**
	 * Context-help topics. createContextHelp and getRightPanel attach them to the trees, the chart
	 * and the filter bar.
	 */
	private ContextHelpItem backlinksHelp = ContextHelpFactory.create("backlinks-report", null);
	private ContextHelpItem urlInputHelp = ContextHelpFactory.create("backlinks-evo-urlinput", null); 
	private ContextHelpItem referrerInputHelp = ContextHelpFactory.create("refinput", null);
	private ContextHelpItem categoryFilterHelp = ContextHelpFactory.create("backlinks-evo-category-filter", null);
	private ContextHelpItem rankFilterHelp = ContextHelpFactory.create("backlinks-evo-rank-filter", null);
	private ContextHelpSet contextHelp;

	/**
	 * Keys of the Hashtable exchanged by getSettings, applySettings and restoreFilters. Every
	 * value in it is a decimal string.
	 */
	public static final String CATEGORY_FILTER_ID_KEY = "category filter id";
	public static final String REFERRER_FILTER_INDEX_KEY = "referrer filter index";
	public static final String RANGE_COMBO_INDEX_KEY = "range combo index";
	public static final String TIMERANGE_COMBO_INDEX_KEY = "timerange combo index";
	
	/**
	 * Settings that applySettings received before the chart was loaded or while the categories
	 * were stale. The next rebuildTree applies them first, and restoreFilters then sets this back
	 * to null.
	 */
	private Hashtable pendingSettings;

	public TargetDomainChart(Project project)
	{
		super(project, 3);
		getProject().addProjectLoadListener(this);
		// Both input panels and the chart must exist before RangeControlPanel, which takes the two
		// panels. The dependency calls below then chain target tree → range panel → referrer tree
		// → chart.
		targetPanel = new TargetInputPanel(this);
		referrerPanel = new ReferrerInputPanel(this);
		chart = new BacklinksChart(this);
		chartView = new RangeControlPanel(this, targetPanel, referrerPanel);
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerLocation(.5d);
		// With a resize weight of .5, extra height is split evenly between the target and referrer
		// halves.
		splitPane.setResizeWeight(.5d);
		
		targetPanel.addDependent(chartView);
		
		chartView.addReportInputChangeListener(referrerPanel);

		referrerPanel.addDependent(chart);

		categoryFilter = new CategoryFilter();

		categoryFilter.SetCategoryChangeListener(new CategoryChangeListener());
		// Value-range choices; createChartControlsPanel hands them to the range panel.
		rangeOptions = new ArrayList();
		rangeOptions.add("10");
		rangeOptions.add("50");
		rangeOptions.add("100");
		rangeOptions.add("500");
		rangeOptions.add("1000");
		
		owner = this;
		
		String prefix = "TargetDomainChart  ["+getReportId()+"]";
		
		targetSelectionStore = new TargetInputReader(project, prefix);
		referrerSelectionStore = new ReferrerIDReader(project, prefix);
	}

	@Override
	public void onSelected()
	{
	}

	@Override
	public void setProgress(double percents)
	{
	}

	@Override
	public void reload()
	{
		// A full reload is modelled as an ALL event. This clears the target and referrer id
		// filters and puts the target panel, and with it every dependent, up for refresh.
		onProjectChanged(new LinkManagerEvent(LinkManagerEvent.ALL));
	}

	@Override
	protected JPanel createChartControlsPanel()
	{
		// One row with two cells: the range controls stretch across the width, and the project's
		// default button keeps its natural size at the right.
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(0, 3, 0, 0);
		JPanel chartPanel = chartView.createPanel(rangeOptions);
		
		panel.add(chartPanel, gbc);

		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		panel.add(getProject().getDefaultButton(), gbc);
		return panel;
	}

	@Override
	protected JPanel createFiltersPanel()
	{
		// Category combo, rank filter and a clear button, left-aligned in one row.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		JLabel jlabel = new JLabel(Message.Arg(Application.getBundle(), "categ.filter"));
		jlabel.setToolTipText(Message.Arg(Application.getBundle(), "categ"));
		panel.add(jlabel);
		panel.add(categoryFilter);
		panel.add(referrerFilter);
		clearFiltersButton = new AbstractClearFiltersButton(AbstractApplication
				.getBundle())
		{
			@Override
			public void ClearFilters()
			{
				// Index 0 of the category combo and rank index -100, which matchesRankFilter
				// accepts for every URL. The tree is then rebuilt with expand=true, so the chart
				// follows the cleared filters.
				categoryFilter.SelectIndex(0);
				referrerFilter.SetSelectedIndex(-100);
				referrerPanel.refreshTree(true);
			}
		};
		panel.add(clearFiltersButton);
		panel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 0));
		return panel;
	}

	@Override
	protected JPanel createInputPanel()
	{
		// Upper half: header cards and the target tree, with the project's popup menu. Lower half:
		// a header row (title, or the search field when it is shown), the sort menu button and
		// select-all, over the referrer tree. Quick actions for fit-to-page and save-as-image sit
		// along the bottom.
		JPanel toTop = new JPanel(new BorderLayout());
		
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		splitPane.setResizeWeight(.5);
		JPanel upperPanel = new JPanel(new BorderLayout());
		JPanel cardsPanel = ((Project)getProject()).createTargetDomainsHeaderPanel(targetPanel, null, null);
		upperPanel.add(cardsPanel, BorderLayout.NORTH);
		upperPanel.add(targetPanel.createTreePanel(IconSet.TARGETS_ICON), BorderLayout.CENTER);

		Project prj = ((Project)getProject());
		java.awt.event.MouseListener popupHandler = prj.createPopupListener(true);
		targetPanel.getTree().addMouseListener(popupHandler);
		
		splitPane.setTopComponent(upperPanel);
		
		searchPanel =  new SearchComponent(Application.getBundle());
		JPanel down = new JPanel(new BorderLayout());
		down.add(referrerPanel.createCustomTreePanel(new TreeRenderer(), IconSet.REFERRERS_ICON),	BorderLayout.CENTER);
		titleLabel = new JLabel(Message.Arg(Application.getBundle(), "backlinks.title"));
		titleLabel.setIcon(DomainIcons.BACKLINKS_ICON);
		searchHolder = new JPanel(new BorderLayout());
		searchHolder.add(titleLabel, BorderLayout.CENTER);
		
		
		JButton selectAll = new JButton(new SelectAllAction(referrerPanel));
		
		selectAll.setMargin(UserInterface.getDefaultInsets());
		selectAll.setBorder(BorderFactory.createCompoundBorder(
				SingleBevelBorder.CreateRaised(), 
				BorderFactory.createEmptyBorder(2,2,2,2)));
		selectAll.setFocusable(false);
		
		titleLabel.setBorder(BorderFactory.createCompoundBorder(
				SingleBevelBorder.CreateRaised(), 
				BorderFactory.createEmptyBorder(2,2,2,2)));
		
		// Three equal cells: show-search, sort and select-all.
		JPanel panel = new JPanel( new GridLayout(1,3));
		

		JButton sort = new JButton(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/sort.png")));
		sort.setFocusable(false);
		sort.setToolTipText(Message.Arg(Application.getBundle(), "sort.ref.tip"));
		// The sort button reuses the tree's context-menu handler. showPopup only checks for the
		// popup trigger when the source is a JTree, so a plain click on this button opens the
		// menu.
		sort.addMouseListener(referrerPanel.popupHandler);
		
		sort.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder
				.CreateRaised(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		sort.setMargin(UserInterface.getDefaultInsets());
		
		panel.add(searchPanel.GetShowSearchButton());
		panel.add(sort);
		panel.add(selectAll);
		 
		searchHolder.add(panel, BorderLayout.EAST);
		
		down.add(searchHolder, BorderLayout.NORTH);

		ColorChooser.attach(titleLabel, referrerPanel.getTree());
		splitPane.setBottomComponent(down);
		toTop.add(splitPane, BorderLayout.CENTER);
		
		quickActionsPanel = new QuickActionsPanel();
		ActionCategory chartPanel = new ActionCategory(
				UserInterface.getMessage("cr.chart"));
		chartPanel.addAction(new ProgressTracker(Message.Arg(AbstractApplication
				.getBundle(), "chart.fit.to.page"), Message.Arg(AbstractApplication
				.getBundle(), "chart.fit.to.page.desc"),
				UserInterface.transparentIcon)
		{

			@Override
			public boolean perform()
			{
				chart.fitToPage();
				return false;
			}
		});

		chartPanel.addAction(new ProgressTracker(Message.Arg(AbstractApplication
				.getBundle(), "button.saveas"), Message.Arg(AbstractApplication
				.getBundle(), "button.saveas"), UserInterface.transparentIcon)
		{

			@Override
			public boolean perform()
			{
				chart.saveChartAsImage(UserInterface.GetFrame());
				return false;
			}
		});
		this.quickActionsPanel.AddCategory(chartPanel);
		toTop.add(quickActionsPanel, BorderLayout.SOUTH);


		return toTop;

	}

	@Override
	protected JComponent createChartComponent()
	{
		return chart.getMainPanel();
	}

	@Override
	protected JPanel createOutputPanel() {
		// The right panel goes into the first cell and the left panel into the second, side by
		// side above the chart component.
		JPanel panel = new JPanel(new BorderLayout());
		JPanel topContainer = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(topContainer, BorderLayout.NORTH);
		topContainer.add(getRightPanel(), gbc);
		gbc.gridx++;
		topContainer.add(getLeftPanel(), gbc);

		panel.add(getCenterComponent(), BorderLayout.CENTER);
		return panel;
	}

	@Override
	public void saveState() {
		chart.saveSettings();
		getProject().getDatabase().putInt(SORT_CRITERIA_KEY, sortSettings.getSortColumn());
		getProject().getDatabase().putBoolean(SORT_ORDER_KEY, sortSettings.isAscending());
		getProject().getDatabase().putInt(FILTER_INDEX_KEY, 
				referrerFilter.GetSelectedIndex());
		getProject().getDatabase().save();
	}

	@Override
	public void restoreState() {
		chart.restoreSettings();
		if (searchPanel != null)
		{
			searchPanel.SetFilterText ("");
		}
		int criteria = getProject().getDatabase().getInt(
				SORT_CRITERIA_KEY, 1);
		boolean asc = getProject().getDatabase().getBoolean(SORT_ORDER_KEY,
				false);
		int filterIdx = getProject().getDatabase().getInt(
				FILTER_INDEX_KEY, -100);
		referrerFilter.SetSelectedIndex(filterIdx);
		
		categoryFilter.SelectIndex(0);
	
		
		
		sortSettings.setSortColumn(criteria);
		sortSettings.setAscending(asc);
		if (referrerPanel != null){
			referrerPanel.popupHandler.setSortSelection(sortSettings.getSortColumn(),
					sortSettings.isAscending());
		}
	}

	/** A change of the project's data while the chart is hidden is kept as the chart's own event. */
	@Override
	public void onEventReceived(DataListener event)
	{
		queueEvent(new LinkManagerEvent(event.getChanges()));
	}

	@Override
	public void queueEvent(ProjectChangeEvent event)
	{
		// Pending flags are merged unless the new event is ALL, which replaces the pending one.
		// For example, TARGETS followed by CATEGORIES leaves a single event with both flags; a
		// later ALL leaves only ALL.
		if (pendingEvent != null
				&& !event.has(LinkManagerEvent.ALL))
		{
			pendingEvent.addFlags(event.getFlags());
		} else
		{
			pendingEvent = new LinkManagerEvent(event.getFlags());
		}
	}

	/**
	 * Rebuilds the referrer tree when the category selection changes. Before the referrer panel
	 * has loaded, there is no tree to filter yet.
	 */
	class CategoryChangeListener implements RefreshListener
	{

		public void refresh()
		{
			if (!referrerPanel.isLoaded())
				return;
			else
			{
				referrerPanel.refreshTree(true);
			}
		}

	}
	
	@Override
	public void processQueuedEvents()
	{
		// Cached sets are invalidated and the date cache reset before any panel is queued, so that
		// the reloads read fresh data.
		invalidateForEvent(pendingEvent);
		referrerPanel.resetOnEvent(pendingEvent);
		boolean loadAll = false;
		Vector refreshList = new RefreshVector();
		if (pendingEvent != null)
		{
			// ALL drops both id filters and reloads the target panel, which cascades to its
			// dependents. A notes-only change just updates the chart's notes and returns.
			loadAll = pendingEvent.has(LinkManagerEvent.ALL);
			if (loadAll)
			{
				filteredReferrerIds = null;
				selectedTargetIds = null;
				refreshList.add(targetPanel);
				
			} else if (pendingEvent.has(LinkManagerEvent.NOTES))
			{
				ArrayList n = ((Project)getProject()).getProjectNotes();
				chart.setNotes(n);
				chart.updateNotesVisibility();
				return;
			}
		}
		if (!loadAll)
		{
			boolean updateTargets = false;
			boolean updateReferrers = false;
			// The target tree is reloaded if it never loaded or TARGETS changed. Otherwise only
			// its selection is re-synced with the target URLs stored in the project.
			if (!targetPanel.isLoaded())
			{
				refreshList.add(targetPanel);
			} else if (pendingEvent != null && pendingEvent.has(LinkManagerEvent.TARGETS))
			{
				refreshList.add(targetPanel);
			}
			else {
				updateTargets = true;
			}
			
			// The referrer tree is handled only once it has loaded. It reloads for referrer, date,
			// detail or category changes; otherwise only its selection is re-synced.
			if (referrerPanel.isLoaded())
			{
				if (pendingEvent != null && 
						(
						pendingEvent.has(LinkManagerEvent.REFERRERS) 
						|| pendingEvent.has(LinkManagerEvent.UPDATE_DATES)  
						|| pendingEvent.has(LinkManagerEvent.REFERRER_DETAILS) 
						|| pendingEvent.has(LinkManagerEvent.CATEGORIES)
						) 
					)
				{
					refreshList.add(referrerPanel);
				}
				else
				{
					updateReferrers = true;
				}
			}
			
			boolean targetWasUpdated = false;

			if (updateTargets){
				DomainParser[] parsers = ((Project)getProject()).getTargetUrls();
				if (targetPanel.needsSelectionUpdate(parsers)){
					targetPanel.setEventsEnabled(false);
					targetPanel.applyUrlSelection(parsers);
					targetPanel.setEventsEnabled(true);
					targetPanel.expandTree();

					targetWasUpdated = true;
				}
			}
			// When the target selection was just re-applied, the referrer selection is left as it
			// is in this pass.
			if (!targetWasUpdated)
			{
				if (updateReferrers){
					DomainParser[] parsers = ((Project)getProject()).getReferrerUrls();
					if (referrerPanel.needsSelectionUpdate(parsers)){
						referrerPanel.setEventsEnabled(false);
						referrerPanel.applyUrlSelection(parsers);
						referrerPanel.setEventsEnabled(true);
						referrerPanel.expandTree();
					}
				}
				
			}
		}
		if (pendingEvent != null)
		{
			pendingEvent = null;
		}
		// The panels collected here, possibly none, are handed over for refresh.
		addActions(refreshList);

	}

	private void invalidateForEvent(ProjectChangeEvent event) {
		// A null event counts as a full change. Targets, referrers and the links evolution are
		// marked out of sync so that the next prepareData and loadData read them again.
		if (event == null || event.has(LinkManagerEvent.ALL) 
				|| event.has(LinkManagerEvent.REFERRERS) 
				|| event.has(LinkManagerEvent.UPDATE_DATES) 
				|| event.has(LinkManagerEvent.REFERRER_DETAILS)) {
			
			ProjectStorage storage = (ProjectStorage)getProject ().getDatabase();
			storage.setTargetsInSync(false);
			storage.setReferrerInSync(false);
			if (linksEvolution != null){
				linksEvolution.SetInSync(false);
			}
		}
		
		// Category changes (or ALL) also make the category set stale. The combo is flagged, so
		// ReferrerInputPanel.loadData refills it and applySettings defers until that has happened.
		if (event != null && (event.has(
				LinkManagerEvent.CATEGORIES) || event.has(
				LinkManagerEvent.ALL))) {
			if (referrerCategories != null) {
				referrerCategories.SetInSync(false);
			}
			categoryFilter.SetRefreshNeeded(true);
		}
	}

	@Override
	public String getDisplayName()
	{
		return Message.Arg(Application.getBundle(), "chart.target.domain");
	}

	@Override
	public void onProjectChanged(ProjectChangeEvent event)
	{
		Vector refreshList = new RefreshVector();
		boolean loadAll = false;
		// When no event is given, the pending one is still used for invalidation. The flag checks
		// below then see no flags, and both trees only get their selections re-synced.
		ProjectChangeEvent effectiveEvent = event != null ? event : pendingEvent;
		invalidateForEvent(effectiveEvent);
		referrerPanel.resetOnEvent(effectiveEvent);
		
		if (event != null)
		{
			loadAll = event.has(LinkManagerEvent.ALL);
			if (loadAll)
			{
				filteredReferrerIds = null;
				selectedTargetIds = null;
				refreshList.add(targetPanel);
			} else if (event.has(LinkManagerEvent.NOTES))
			{
				ArrayList n = ((Project)getProject()).getProjectNotes();
				chart.setNotes(n);
				chart.updateNotesVisibility();
				return;
			}
		}
		if (!loadAll)
		{
			boolean updateTargets = false;
			boolean updateReferrers = false;
			if (event != null && event.has(LinkManagerEvent.TARGETS))
			{
				refreshList.add(targetPanel);
			} else {
				updateTargets = true;
			}
			
			
			if (event != null && (event.has(LinkManagerEvent.REFERRERS) 
					|| event.has(LinkManagerEvent.UPDATE_DATES)
					|| event.has(LinkManagerEvent.REFERRER_DETAILS)
					|| event.has(LinkManagerEvent.CATEGORIES))) {
					refreshList.add(referrerPanel);
			} else {
				updateReferrers = true;
			}
			// In this path, re-applying the project's target selection also reloads the referrer
			// tree, because the referrers listed depend on the targets chosen.
			if (updateTargets)
			{
				DomainParser[] parsers = ((Project) getProject()).getTargetUrls();
				if (targetPanel.needsSelectionUpdate(parsers))
				{
					targetPanel.setEventsEnabled(false);
					targetPanel.applyUrlSelection(parsers);
					targetPanel.setEventsEnabled(true);
					
					refreshList.add(referrerPanel);
				}
			}
			if (updateReferrers) {
				DomainParser[] parsers = ((Project) getProject())
						.getReferrerUrls();
				if (referrerPanel.needsSelectionUpdate(parsers)) {
					referrerPanel.setEventsEnabled(false);
					referrerPanel.applyUrlSelection(parsers);
					referrerPanel.setEventsEnabled(true);
				}
			}
			
			if (event != null && event.has(LinkManagerEvent.TARGET_COLORS))
			{
				// Only the colours changed: the target tree is repainted on the Swing event
				// thread, and the chart is reloaded to pick up the new series colours.
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						targetPanel.getTree().repaint();					
					}
				});
				refreshList.add(chart);
			}
			
			if (event != null && event.has(
					LinkManagerEvent.REFERRER_VIEW))
			{
				// The contains check keeps the referrer panel from being queued twice when an
				// earlier flag already added it.
				if (!refreshList.contains(referrerPanel))
				refreshList.add(referrerPanel);
			}
		} 
		
		addActions(refreshList);
	}

	private void reselectReferrers() {
		// Before the first load there is no referrer data to filter, so nothing is rebuilt.
		if (!referrerPanel.isLoaded()) {
			return;
		}
		referrerPanel.refreshTree (true);
	}

	class ReferrerFilter extends ReferrerRankFilter {
		ReferrerFilter() {
			super (true);
		}
		
		/**
		 * Runs after a rank option is picked; the tree is rebuilt with the new rank filter and the
		 * chart follows.
		 */
		@Override
		public void RefreshAfterFilterSelection () {
			reselectReferrers();
		}
	}
	

	@Override
	public JPanel getRightPanel()
	{
		// Both filter help topics are attached to the panel that holds the category and rank
		// filters.
		JPanel p = super.getRightPanel();
		categoryFilterHelp.attachTo(p);
		rankFilterHelp.attachTo(p);
		return p;
	}
	@Override
	public ContextHelpSet createContextHelp() {
		// Built once. The first call also attaches the help items to both trees and the chart.
		if (contextHelp == null)
		{
			contextHelp = new ContextHelpSet();
			contextHelp.add(backlinksHelp);
			urlInputHelp.attachTo(targetPanel.getTree());
			referrerInputHelp.attachTo(referrerPanel.getTree());
			backlinksHelp.attachTo(chart.getMainPanel());
			
			contextHelp.add(urlInputHelp);
			contextHelp.add(referrerInputHelp);
			contextHelp.add(categoryFilterHelp);
			contextHelp.add(rankFilterHelp);
		}
		return contextHelp;
	}
	
	@Override
	public Icon getIcon()
	{
		
		return IconSet.REPORT_ICON;
	}
	
	@Override
	public String getTitle()
	{
		return UserInterface.getMessage("report.desc.ba");
	}

	@Override
	protected HashMap getExportData()
	{
		// Export hands out the chart's series map, keyed by target domain or target URL.
		return chart.getSeriesMap();
	}
	
	class SearchComponent extends FindByStringPanel  {
		public SearchComponent (ResourceBundle bundle) {
			super  (bundle);
		}
		
		@Override
		public void RemoveSearchPanel () {
			// The header's centre slot holds either the title or the search field. Swapping them
			// needs revalidate and repaint before Swing lays out and shows the change.
			searchHolder.remove(searchPanel);
			searchHolder.add(titleLabel, BorderLayout.CENTER);
			searchHolder.revalidate();
			searchHolder.repaint();
		}
		
		@Override
		public void ShowSearchPanel () {
			searchHolder.remove(titleLabel);
			searchHolder.add(searchPanel, BorderLayout.CENTER);
			searchHolder.revalidate();
			searchHolder.repaint();
		}
		
		@Override
		public void SetSelectionByCriteria  () {
			// Applying a search rebuilds the tree. rebuildTree keeps only domains whose name
			// contains the filter text, matched case-sensitively.
			reselectReferrers();
		}

		@Override
		public void SelectItem() {
		}
	}
	class BacklinksChart extends ALMChart implements InputChangeListener{
		/**
		 * Index of the value range, restored from settings and handed to the range panel through
		 * ReferrerInputPanel.getValueRangeIndex.
		 */
		private int valueRangeIndex;
		/**
		 * Cached date bounds of the chart. A Julian day of 0 or less means unbounded;
		 * getRangeStart and getRangeEnd refresh them.
		 */
		private JulianDay startDay = new JulianDay(-1);
		private JulianDay endDay = new JulianDay(-1);

		public BacklinksChart(ToolPanelBase base)
		{
			super(base, true, "backlinks");
			numericAxis = true;
		}

		public void saveSettings()
		{
			// The range panel stores its current value and time ranges first. Divider positions
			// are only written when positive, so a pane without a size does not overwrite a stored
			// position.
			chartView.refreshData();
			
			if (splitPane.getDividerLocation() > 0) {
				getProject().getDatabase().putInt(DIVIDER_LOCATION_KEY, 
						splitPane.getDividerLocation());
			}
			
			int dividerPosition = getDividerPosition();
			if (dividerPosition > 0) {
				getProject().getDatabase().putInt(CHART_LEGEND_DIV_KEY, dividerPosition);
			}
			
			getProject().getDatabase().save();
		}

		public void restoreSettings()
		{
			dividerLocation = getProject().getDatabase().getInt(DIVIDER_LOCATION_KEY, 0);
			if (dividerLocation > 0) {
				splitPane.setDividerLocation(dividerLocation);
			}
			else {
				splitPane.setDividerLocation(defaultDividerRatio);
			}
			// Default legend divider: 70% of the frame height less 100 pixels. For example, an
			// 800-pixel frame gives (800 − 100) × .7 = 490.
			int defaultDividerValue = (int) ((getProject().getFrame().getHeight() - 100) * .7);
			int legendDivider = getProject().getDatabase().getInt(CHART_LEGEND_DIV_KEY, defaultDividerValue);
			valueRangeIndex = getProject().getDatabase().getInt(getValueRangeIndexKey(), 0);
			// The range panel is restored before the legend divider is set.
			chartView.reloadContent();
			setDividerPosition(legendDivider);
		}
		
		public void refreshSeries(boolean preserveOrderOnly)
		{
			if(getSeriesMap() == null)
				return;
			// Styles are rebuilt in map order with a fresh palette cursor. A concurrent change to
			// the map ends the loop early and is only logged. With preserveOrderOnly false the
			// method returns after styling; with true it also re-sorts the legend rows.
			int alpha = getProject().getDatabase().getInt(TimeRangeDialog.kAlphaChannel, TimeRangeDialog.kDefaultAlphaChannel);
			int seriesOrderIndex = 0;
			seriesColorIndex = 0; 
			try {
				for (TimeSeries series : (Collection<TimeSeries>)getSeriesMap().values()) {
					if (isDataEnabled() && !includeSeries(series.getKey().toString())) {
						continue;
					}
					applySeriesStyle(series, seriesOrderIndex++, alpha);
				}
			} catch (ConcurrentModificationException e) {
				AbstractApplication.log(Level.INFO,
						Message.Arg(appBundle, "unknown.exception") + e);
			}	
			if (!preserveOrderOnly)
				return;
			applySeriesOrder();
		}
		
		private void applySeriesOrder() {
			// The hidden-series names are copied (an empty list when there are none), sorted
			// alphabetically and handed to updateLegendRows.
			ArrayList series = getHiddenSeries () == null ? 
					new ArrayList () : new ArrayList (getHiddenSeries ());
			Collections.sort(series);
			updateLegendRows(series);
		}

		public boolean includeSeries(String seriesName)
		{
			// Every series and every item is accepted here, so refreshSeries styles all series.
			return true;
		}

		
		public boolean includeSeriesItem(TimeSeries series, String seriesName)
		{
			return true;
		}

		public SeriesStyle getSeriesStyle(TimeSeries series)
		{
			
			
			// Empty series get no style. A style is made once per title and cached, so later calls
			// reuse it.
			if (series.getItemCount() == 0)
			{
				return null;
			}
			String title = series.getKey().toString();

			SeriesStyle style = getSeriesInfo(title);
			if (style != null)
			{
				return style;
			}
			Color color = null;
			if (series instanceof ColoredTimeSeries)
			{
				color = ((ColoredTimeSeries) series).GetColor();
			}
			// A series colour that is null or equal to opaque black counts as unset and is
			// replaced by the next palette colour. The cursor advances even when the series keeps
			// its own colour.
			if ((color == null) || color.equals(new Color (0,false)) )
			{
				color = getColorForIndex(seriesColorIndex);
			}
			seriesColorIndex++;
			// The style index is the title's position in the hidden-series list, taken modulo 10.
			// A title at position 13 gets 3; a title not in the list gets the list size.
			int id = 0;
			Iterator dsi = getHiddenSeries().iterator();
			while (dsi.hasNext() && !((String)dsi.next()).equals(title)) {
				id++;
			}
			
			style = new SeriesStyle (id%10, color, null);
			setSeriesInfo(title, style);
			return style;
		}

		public Color getColorForIndex(int index)
		{
			// For example, index 138 with 69 colours gives 138 % 69 = 0, the first colour again.
			return PALETTE[index % PALETTE.length];		
		}

		public void applyInput()
		{
			// storeSelection ignores its argument and reads the tree, so null is enough. This
			// chart is then asked to refresh.
			referrerPanel.storeSelection(null);
			TargetDomainChart.this.requestRefresh(this);
		}

		@Override
		public String getHelpId() {
			return null;
		}

		@Override
		public String getPanelName() {
			return "TargetDomainChartOutputPanel";
		}
		
		private void loadReferrerSelection (DelegatingDatabase handle) throws SQLite.Exception 
		{
			// With every referrer selected, filteredReferrerIds keeps its previous value.
			if (referrerPanel.isAllSelected()) {
				//AllPages
				return;
			}
			
			InputData inputData = referrerPanel.getInput();
			if (inputData == null) {
				filteredReferrerIds = null;
			}
			else {
				referrerSelectionStore.setReferrerData(inputData);
				
				HashSet tmp = referrerSelectionStore.findReferrerIDs(handle);
				filteredReferrerIds = (tmp != null) ? new ArrayList(tmp) : new ArrayList ();
			}
			
			// A selection that resolves to no ids falls back to every referrer the tree currently
			// shows.
			if (filteredReferrerIds == null || filteredReferrerIds.size() == 0) 
			{
				filteredReferrerIds = referrerIds;
			}
			referrerPanel.resetInputChanged();

		}
		
		
		@Override
		public synchronized void loadData ()
		{
			if (!isLoaded ()) {
				showChart ();
			}
			
			// Builds a fresh series map, then swaps it in whole, so the chart never reads a
			// half-built map.
			HashMap target2series = new HashMap();
			setNotes(getProject().readProjectNotes(this));
			InputData activeInput = targetPanel.getInput();
			// Domains named by the target input restrict the series; a null input means every
			// known target domain gets one.
			Set inputDomains = (activeInput == null) ? null : activeInput.getDomains();
			Object[] domains = (inputDomains == null) ? null : inputDomains.toArray();
			targetDomains = getProject().getStorage().refreshTargetDomains(this);
			targetUrls = (getProject().getDatabase()).refreshTargetUrls(this);
			Object[] tdVals = targetDomains.GetValues().toArray();
			selectedDays = new ArrayList();
			int todayJd = -1;
			Vector tmp = referrerPanel.getSelectedDates();
			linksEvolution.SetFilteredReferrerIDs(filteredReferrerIds);
			
			Object[] rfDays = tmp == null ? null : tmp.toArray();
			// Counts are only gathered with referrer ids and selected dates. Otherwise the map
			// stays empty and an empty chart is drawn.
			if (filteredReferrerIds != null && filteredReferrerIds.size() > 0 && rfDays != null && rfDays.length > 0) {
				// selectedDates is ordered newest first, so walking down from the last index goes
				// from the oldest date to the newest. Index 0, the newest date, becomes the
				// chart's current day.
				for (int i = rfDays.length - 1; i >= 0; i--) {  
					DataRangeFilter dayFrame = (DataRangeFilter) rfDays[i];
					// Frames that the links evolution has no data for are skipped entirely and are
					// not added to selectedDays.
					if (!linksEvolution.ContainsDay(dayFrame.day.mDay))
					{
						continue;
					}
					if (i == 0) {
						todayJd = dayFrame.getDay().GetJulianDay();
					}
					// A non-incremental frame starts a new run, so the lookups for this frame and
					// the ones after it ignore older frames.
					if (!dayFrame.incremental) {
						selectedDays = new ArrayList ();
					}
					// Frames outside the chart's date range add no points but are still recorded
					// in selectedDays, so later incremental frames can build on them.
					if (isDayInRange (dayFrame.getDay())){
						if (domains != null) {
							for (int i2 = 0; i2 < domains.length; i2++) {
								String domain = (String) domains[i2];
								TargetDomain tg = targetDomains.GetValueByDomainName(domain);
								addDomainSeries(activeInput, tg, dayFrame, target2series);
							}
						} else {
							for (int i2 = 0; i2 < tdVals.length; i2++) {
								addDomainSeries(null, (TargetDomain) tdVals[i2], dayFrame, target2series);
							}
						}
					}
					selectedDays.add(dayFrame);
				}
			}
			setSeriesMap(target2series);
			setCurrentDay(todayJd);
			// Range update and redraw run on the Swing event thread, after the new map is in
			// place.
			SwingUtilities.invokeLater(new Runnable () {
				public void run() {
					updateRange(chartView.getMinValue(), chartView.getMaxValue());
					redraw();
				}
			});
			

		}


		private boolean isDayInRange(JulianDay day)
		{
			// A bound of 0 or less is open. For example, with start 100 and end 200, day 150
			// passes and day 250 fails; with start −1 and end 200, any day up to 200 passes.
			return ((startDay.GetJulianDay() <= 0 || startDay
					.GetJulianDay() <= day.GetJulianDay()) && (endDay
					.GetJulianDay() <= 0 || day.GetJulianDay() <= endDay
					.GetJulianDay()));
		}

		/**
		 * This method adds a series to the map for the specified target domain
		 * and updates the data into the series for the date frame
		 * 
		 * @param targetDomain
		 *            TargetDomain
		 * @param dayFrame
		 *            DataRangeFilter
		 */
		private void addDomainSeries(
				InputData activeInput,
				TargetDomain targetDomain, DataRangeFilter dayFrame,
				HashMap target2series) 
		{

			// The method adds nothing when the domain, the frame or the frame's day in the links
			// evolution is missing, or when the domain has no URL paths.
			if (targetDomain == null) {
				return;
			}
			if (dayFrame == null) {
				return;
			}
			if (!linksEvolution.ContainsDay(dayFrame.day.mDay))
			{
				return;
			}
			
			String name = targetDomain.GetDomain();
			ColoredTimeSeries dsSeries = null;
			int txrLinks = -1;
			Integer directLinks;
			int urlCount = 0;
			Collection url_ids = targetUrls.GetURLPathsByDomainID(targetDomain.GetID());
			if (url_ids == null) {
				return;
			}
			// No path selection for this domain means one series named after the domain, holding
			// the sum over its URLs. A path selection means one series per selected URL, named by
			// path and domain together.
			ArrayList pathsFilter = activeInput != null ? activeInput.getPaths(name) : null;
			boolean addTotal = true;
			if (activeInput != null) {
				addTotal = !activeInput.hasPathSelection(name);
			}
			String txUrl = null;
			
			// Lookup tables are built from the frames walked before this one; loadData only
			// appends the current frame after this call.
			IntHashTable[] lookupTables = linksEvolution.GetDatesEvo(selectedDays);
			for (Iterator iterator = url_ids
					.iterator(); iterator.hasNext();)
			{
				TargetURLPath target = (TargetURLPath) iterator
						.next();
				if (pathsFilter != null && !pathsFilter.contains(target.GetPath())) {
					continue;
				}
				Integer urlId = (Integer) targetUrls.GetValue(
						targetDomain.GetID(),
						target);
				if (!addTotal){
					txUrl = WebUtils.CombineURLandDomain(target.GetPath(),name);
				} else {
					txUrl = name;
				}
				
				// Series are created on first sight and reused on later days, so each series gets
				// one point per day frame.
				if (!target2series.containsKey(txUrl))
				{
					dsSeries = new ColoredTimeSeries(txUrl,
							Day.class, 
							targetDomain.GetColor());
					
					target2series.put(txUrl , dsSeries);
				} else {
					dsSeries = (ColoredTimeSeries) target2series.get(txUrl);
					if (dsSeries == null) {
						dsSeries = new ColoredTimeSeries(txUrl,
								Day.class, 
								targetDomain.GetColor());
						
						target2series.put(txUrl , dsSeries);
					}
				}
				directLinks = linksEvolution.GetLinksCount(dayFrame,
						urlId, selectedDays, lookupTables);
				if (directLinks == null) {
					continue;
				}
				// In per-URL mode each non-negative count becomes a point. Otherwise counts are
				// summed into txrLinks, where −1 stands for nothing summed yet. For example, paths
				// with 3 and 5 links give the domain series 8 for that day.
				if (!addTotal && directLinks.intValue () > -1)
				{
					dsSeries.add(new Day(dayFrame.getDay()
							.GetGregorianDate()), directLinks);
				} else {
					if (txrLinks <= -1) {
						txrLinks = directLinks.intValue();
					} else {
						txrLinks += directLinks.intValue();
					}
				}
			}
			// The summed point goes into the series under the last computed key, which in total
			// mode is the domain name.
			if (addTotal && txrLinks > -1)
				((ColoredTimeSeries)target2series.get(txUrl)).add(new Day(dayFrame.getDay()
						.GetGregorianDate()), txrLinks);

		}

		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		@Override
		public JulianDay getRangeEnd() {
			// Both range days at 0 in the range panel mean no time range, and the bound becomes
			// −1. The result is also cached in startDay and endDay, which isDayInRange reads.
			if (chartView.getStartDay().GetJulianDay() == 0 && chartView.getEndDay().GetJulianDay() == 0) {
				endDay = new JulianDay(-1);
			} else {
				endDay = chartView.getEndDay();
			}
			return endDay;
		}

		@Override
		public JulianDay getRangeStart() {
			if (chartView.getStartDay().GetJulianDay() == 0 && chartView.getEndDay().GetJulianDay() == 0) {
				startDay = new JulianDay(-1);
			} else {
				startDay =  chartView.getStartDay();
			}
			return startDay;
		}

		@Override
		public int getRefreshOrder() {
			return 1;
		}

		@Override
		public int getPanelKind() {
			return 0;
		}

		/**
		 * Settings keys shared by the chart, the range panel and ReferrerInputPanel's delegating
		 * getters, so all three read and write the same stored ranges.
		 */
		public String getValueRangeMaxCustomKey() {
			return "TargetDomainChart.ValueRangeMaxCustom";
		}
		
		public String getValueRangeMinCustomKey() {
			return "TargetDomainChart.ValueRangeMinCustom";
		}
		
		public String getValueRangeStartKey() {
			return "TargetDomainChart.ValueRangeStart";
		}
		
		public String getValueRangeEndKey() {
			return "TargetDomainChart.ValueRangeEnd";
		}
		
		public String getTimeRangeStartKey() {
			return "TargetDomainChart.TimeRangeStart";
		}
		
		public String getTimeRangeEndKey() {
			return "TargetDomainChart.TimeRangeEnd";
		}
		
		public String getTimeRangeCustomStartKey() {
			return "TargetDomainChart.TimeRangeCustomStart";
		}
		
		public String getTimeRangeCustomEndKey() {
			return "TargetDomainChart.TimeRangeCustomEnd";
		}
		
		public String getTimeRangeIndexKey() {
			return "TargetDomainChart.LastSelectedTimeRangeIndex";
		}
		
		public String getValueRangeIndexKey() {
			return "TargetDomainChart.LastSelectedValueRangeIndex";
		}

		public int getValueRangeIndex() {
			return valueRangeIndex;
		}
		


		@Override
		public void prepareData() {
			// Referrer ids are resolved before loadData. A database failure is logged, and the ids
			// from the previous run stay in use.
			try
			{
				loadReferrerSelection(this);
			} catch (SQLite.Exception e) {
				AbstractApplication
				.log(Level.INFO,
						referrerSelectionStore.getDescription() + " failed to retrieve " +
						"selected referrer IDs for the current date",
						e);
			}
		}
		
		public void onInputChanged(InputChangedEvent e) {
			// The referrer selection is stored here and again by applyInput, before the refresh is
			// requested.
			referrerPanel.storeSelection(e.GetInput());
			applyInput();
		}
		
		@Override
		protected boolean isExportable() {
			// Export is only offered after the target domains have been loaded.
			return targetDomains != null;
		}
	
		
	}

	class TargetInputPanel extends AbstractUITreeInputPanel
	{

		public TargetInputPanel(ToolPanelBase mBase)
		{
			super(mBase);
			setEmptyMessage(Message.Arg(Application.getBundle(), "targets.not.available"));
		}

		@Override
		public void storeSelection(InputData input) {
			// Each selected path becomes one project target entry. The root is node 0, a
			// domain-only path has 2 nodes, and a path node adds a third. For example, root › D ›
			// P gives setTargetUrl("P", "D", i). An empty selection clears the list.
			TreePath selection[] = targetPanel.getTree().getSelectionPaths();
			if (selection == null) {
				((Project)TargetDomainChart.this.getProject()).clearTargetUrls();
				return;
			}
			((Project)TargetDomainChart.this.getProject()).allocateTargetUrls(selection.length);
			for (int i = 0; i < selection.length; i++) {
				Object[] eNodes = selection[i].getPath();

				if (eNodes.length >= 3) {
					((Project)TargetDomainChart.this.getProject()).setTargetUrl(eNodes[2].toString(), 
							eNodes[1].toString(), i);
				} else if (eNodes.length == 2) {
					((Project)TargetDomainChart.this.getProject()).setTargetUrl(null, 
							(eNodes[1]).toString(), i);
				}
			}			
		
		}
		public void refreshView() {
			Vector refreshList = new RefreshVector();
			refreshList.add(this);
			TargetDomainChart.this.addActions(refreshList);
		}

		@Override
		public String getHelpId() {
			return null;
		}

		@Override
		public String getPanelName() {
			return "TargetDomainChartTargetInputPanel";
		}

		@Override
		public void loadData() {
			// Domains and URLs are read and sorted here, using the project's TargetsSortType
			// setting for domains and natural order for URLs. The tree itself is only changed on
			// the Swing event thread.
			targetDomains = ((ProjectStorage) TargetDomainChart.this.getProject().getDatabase())
			.refreshTargetDomains(this);
			targetUrls = ((ProjectStorage) TargetDomainChart.this.getProject().getDatabase())
					.refreshTargetUrls(this);

			Collection col = targetDomains.GetValues();
			Vector items = col != null ? new Vector(col) : new Vector();

			Collections.sort(items, new DomainComparator(TargetDomainChart.this.getProject().getDatabase().getInt(
					"TargetsSortType", 0)));
			final Vector entries = new Vector();
			for (int i = 0; i < items.size(); i++) {
				TargetDomain item = (TargetDomain) items.elementAt(i);
				Collection urls = targetUrls.GetURLPathsByDomainID(item.GetID());
				if (urls != null) {
					Vector urlVec = new Vector(urls);
					Collections.sort(urlVec);
					entries.add(new TreeEntry(item.GetDomain(), urlVec, item
							.GetColor()));
				} else {
					// A domain without URL paths still gets a node, with no children.
					entries.add(new TreeEntry(item.GetDomain(), new Vector(),
							item.GetColor()));
				}
			}
			SwingUtilities.invokeLater(new Runnable (){
				public void run() {
					// The tree is refilled, and the project's stored target selection re-applied,
					// with events off. Only then is the tree expanded with events back on.
					setEventsEnabled(false);
					clearTree();
					for (int i = 0; i < entries.size(); i++) {
						addEntry((TreeEntry) entries.get(i));
					}
					reloadModel();
					DomainParser[] parsers = ((Project)TargetDomainChart.this.getProject()).getTargetUrls();
					if (needsSelectionUpdate(parsers)){
						applyUrlSelection(parsers);
					}
					setEventsEnabled(true);
					expandTree();
				}
			});
		}

		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		@Override
		public JulianDay getRangeEnd() {
			return null;
		}

		@Override
		public JulianDay getRangeStart() {
			return null;
		}

		@Override
		public int getRefreshOrder() {
			// Refresh order −1, below the 1 of the referrer panel and the chart.
			return -1;
		}

		@Override
		public int getPanelKind() {
			return 1;
		}

		@Override
		public void prepareData() {
		}

		@Override
		public void updateSelection(InputData newInput) {
			storeSelection(newInput);
		}

	}

	class BacklinksTargetPanel extends ChartControlPanel
	{
		private static final String PANEL_NAME = "Backlinks Evolution target InputPanel";

		public BacklinksTargetPanel(final Chart mOwnerChart)
		{
			super(TargetDomainChart.this, mOwnerChart);
		}
		
		public void refreshView() {
			referrerPanel.storeSelection(null);
			Vector refreshList = new RefreshVector();
			refreshList.add(this);
			TargetDomainChart.this.addActions(refreshList);
		}

		@Override
		protected void onRangeChanged()
		{
			// Custom value bounds are saved as soon as the range changes.
			ProjectSettings2 settings = TargetDomainChart.this.getProject().getDatabase();
			
			settings.putValue(chart.getValueRangeMaxCustomKey(), getMaxValue());
			settings.putValue(chart.getValueRangeMinCustomKey(), getMinValue());
			settings.save();
			
		}

		@Override
		public void refreshData()
		{
			ProjectSettings2 settings = TargetDomainChart.this.getProject().getDatabase();
			settings.putValue(chart.getValueRangeStartKey(), getMinValue());
			settings.putValue(chart.getValueRangeEndKey(), getMaxValue());
			// Absolute start and end days are written first. Position 6 keeps absolute days; any
			// other position replaces them with the start offset and an end of 0.
			settings.putInt(chart.getTimeRangeStartKey(), getStartDay().GetJulianDay());
			settings.putInt(chart.getTimeRangeEndKey(), getEndDay().GetJulianDay());
			int posIndex = getCurrentPosition();
			TargetDomainChart.this.getProject().getDatabase().putInt(
					chart.getTimeRangeIndexKey(), posIndex);
			if (posIndex == 6) {
				TargetDomainChart.this.getProject().getDatabase().putInt(
						chart.getTimeRangeStartKey(), getStartDay().GetJulianDay());
				TargetDomainChart.this.getProject().getDatabase().putInt(
						chart.getTimeRangeEndKey(), getEndDay().GetJulianDay());
			} else {
				TargetDomainChart.this.getProject().getDatabase().putInt(
						chart.getTimeRangeStartKey(), getStartOffset());
				TargetDomainChart.this.getProject().getDatabase().putInt(
						chart.getTimeRangeEndKey(), 0);
			}
			settings.save();
		}

		@Override
		public void reloadContent()
		{
			ProjectSettings2 settings = TargetDomainChart.this.getProject().getDatabase();
			// Both ranges are read back with 0 as the default, and getRangeStart and getRangeEnd
			// treat zero days as no time range.
			setRange(settings
					.getInt(chart.getValueRangeStartKey(), 0),settings
					.getInt(chart.getValueRangeEndKey() , 0));
			updateDays(
					settings
							.getInt(
									chart.getTimeRangeStartKey(),
									0),
					settings
							.getInt(
									chart.getTimeRangeEndKey(),
									0),
					true, false);

		}

		@Override
		public String getHelpId() {
			return null;
		}

		@Override
		public String getPanelName() {
			return PANEL_NAME;
		}

		@Override
		public void loadData() {
		}

		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		@Override
		public JulianDay getRangeEnd() {
			return null;
		}

		@Override
		public JulianDay getRangeStart() {
			return null;
		}

		@Override
		public int getRefreshOrder() {
			return -1;
		}

		@Override
		public int getPanelKind() {
			return 1;
		}

		@Override
		public int getPeriodType() {
			// The period type is the stored time-range index, 0 when none is stored.
			return TargetDomainChart.this.getProject().getDatabase().getInt(chart.getTimeRangeIndexKey(), 0);
		}

		@Override
		public void prepareData() {
		}

	}

	class ReferrerInputPanel extends AbstractUITreeInputPanel implements ReportInputChangeListener, TimeRangeHost
	{

		/**
		 * Referrer groups keyed by gathered referrer id, rebuilt by loadData and read by
		 * rebuildTree and selectMatchingDomains.
		 */
		private Hashtable referrerDomains;
		/**
		 * When true, updateSelectedDates recomputes the date list. Range changes and ALL or
		 * UPDATE_DATES events set it back to true.
		 */
		private boolean needsReload = true;
		private JulianDay startDay = new JulianDay(-1);
		private JulianDay endDay = new JulianDay(-1);
		/**
		 * Update dates chosen for the chart, newest first, as a sublist of the project's dates.
		 */
		private Vector selectedDates = new Vector();
		private TreeContextMenu popupHandler;
		

		public ReferrerInputPanel(ToolPanelBase mBase)
		{
			super(mBase, 1);
			// The handler registers itself as a listener on the tree, so it needs no reference
			// here.
			new TreeDoubleClickHandler(getTree());
			popupHandler = new TreeContextMenu();
			getTree().addMouseListener(popupHandler);
			popupHandler.setSortSelection(sortSettings.getSortColumn(), sortSettings.isAscending());
			setEmptyMessage(Message.Arg(Application.getBundle(), "referrer.not.available"));

		}
		public void reloadTree() {
			clearTree();
			reloadModel();
		}
		class TreeDoubleClickHandler extends MouseAdapter {
			  public TreeDoubleClickHandler (JTree tree) {
				  tree.addMouseListener(this);
			  }	
			  @Override
			  public void mouseClicked(MouseEvent e) {
				  // Only double-clicks on leaves open anything. The URL is the parent's text plus
				  // "/" plus the leaf's, or the parent alone when the leaf is "/". For example,
				  // parent "host" and leaf "news" open "host/news".
				  if(e.getClickCount() < 2) {
					  return;
				  }
				  TreePath selPath = getTree().getSelectionPath();
				  
				  if(selPath == null) {
					  return;
				  }
				  TreeNode selection = (TreeNode) selPath.getLastPathComponent();
				  if (!selection.isLeaf()) {
					  return;
				  }
				  
				  
				  InputTreeNode child = (InputTreeNode)selection;
				  String path = child.GetContent().toString();
				  String parPath = ((InputTreeNode)child.getParent()).GetContent().toString();
				  String toOpen = null;
				  if (path.equals(SLASH)) {
					  toOpen = parPath;
				  } else {
					  toOpen = parPath + SLASH + path;
				  }
				  UrlOpener opener = new UrlOpener(Application.getBundle());
				  opener.openUrlMaybeShortcut(toOpen, true);
			  }
		}

		public void selectMatchingDomains (String filter) {
			if (referrerDomains == null) {
				return;
			}
			// Matching is case-insensitive on the group's text. The first matching group in the
			// Hashtable's iteration order wins, and only its paths are selected. With no match,
			// the current selection is left in place.
			String sFilter = filter.toLowerCase();
			Vector selection = new Vector ();
			DomainGroup grp = null;
			for (Iterator i = referrerDomains.values ().iterator(); i.hasNext ();)
			{
				grp = (DomainGroup) i.next();
				
				if (grp == null || grp.domain == null) {
					continue;
				}
				String txt = grp.toString().toLowerCase();
				
				if (txt.indexOf(sFilter) != -1) {
					setEventsEnabled(false);
					clearTreeSelection();
					collectPaths(grp.toString(), 
							null,	selection);
					setEventsEnabled(true);
					expandTree();
					break;
				}
			}
			int i = 0;
			TreePath[] tree = new TreePath[selection.size()];
			for (Iterator iter = selection.iterator (); iter.hasNext ();) {
				tree[i++] = (TreePath)iter.next ();
			}
			
			getTree().addSelectionPaths(tree);
			
		}
		
		@Override
		public void storeSelection(InputData input) {
			// Same node rules as the target tree's storeSelection, but written to the project's
			// referrer URL list.
			TreePath selection[] = getTree().getSelectionPaths();
			if (selection == null) {
				((Project)TargetDomainChart.this.getProject()).clearReferrerUrls();
				return;
			}
			((Project)TargetDomainChart.this.getProject()).allocateReferrerUrls(selection.length);
			for (int i = 0; i < selection.length; i++) {
				Object[] eNodes = selection[i].getPath();

				if (eNodes.length >= 3) {
					((Project)TargetDomainChart.this.getProject()).setReferrerUrl(eNodes[2].toString(), 
							eNodes[1].toString(), i);
				} else if (eNodes.length == 2) {
					((Project)TargetDomainChart.this.getProject()).setReferrerUrl(null, 
							(eNodes[1]).toString(), i);
				}
			}			
		}
		
		@Override
		public void updateSelection(InputData newInput) {
			storeSelection(newInput);
		}
		
		public void refreshView() {
			Vector refreshList = new RefreshVector();
			refreshList.add(this);
			TargetDomainChart.this.addActions(refreshList);
		}

		@Override
		public String getHelpId() {
			return null;
		}

		@Override
		public String getPanelName() {
			return "Backlinks Evolution referrer InputPanel";
		}

		
		
		
		public void refreshTree(final boolean bAfter){
			// The tree is changed only on the Swing event thread; calls from other threads are
			// queued there.
			if (SwingUtilities.isEventDispatchThread()){
				rebuildTree(bAfter);
			}
			else
			{
				SwingUtilities.invokeLater(new Runnable (){
					public void run() {
						
						rebuildTree(bAfter);
					}
				});
			}
		}
		
		private void rebuildTree(boolean expand) {
			setEventsEnabled(false);

			clearTree();
			
			// Deferred settings are applied first, so the filters read below already hold them.
			if (pendingSettings != null) {
				TargetDomainChart.this.restoreFilters(pendingSettings); 
			}
			ArrayList browsers = referrerDomains != null ? new ArrayList(referrerDomains.values()) : new ArrayList();
			// Groups are sorted by sortSettings, and the URLs inside each group by the same column
			// and direction.
			Collections.sort(browsers, sortSettings);
			UrlInfoComparator comparator = new UrlInfoComparator(
					sortSettings.isAscending(), sortSettings.getSortColumn());
			DomainGroup domainGroup;
			ReferrerURLInfo urlInfo;

			int filterIndex = referrerFilter.GetSelectedIndex();
	
			
			referrerIds = new ArrayList();
			for (int i = 0; i < browsers.size(); i++) {
				domainGroup = (DomainGroup) browsers.get(i);
				if (searchPanel != null && searchPanel.GetFilterText ()
						!= null && searchPanel.GetFilterText().length () > 0) {
					if (domainGroup.domain.GetDomain().indexOf(searchPanel.GetFilterText ()
					) == -1) {
						continue;
					}
				}

				Collections.sort(domainGroup.urlInfos, comparator);
				ArrayList tmp = new ArrayList();
				for (Iterator iterator = domainGroup.urlInfos.iterator(); iterator
						.hasNext();) {
					urlInfo = (ReferrerURLInfo) iterator.next();
					int categ = urlInfo.GetCategoryID();
					boolean add = false;
					ReferrerCategory filterCategory = categoryFilter
							.GetSelectedCategory();
					// A category id of −2, or no selection, lets every URL through. Otherwise the
					// URL's category and its domain's category are both checked against the chosen
					// category.
					if (filterCategory != null
							&& filterCategory.GetId() != -2)
					{
						add = ReferrerCategory.Matches(urlInfo.GetCategoryID(),
								domainGroup.domain.GetCategoryID(),
								filterCategory, categoryFilter
										.GetReferrerCategories());
					} else
					{
						add = true;
					}

					if (add && matchesRankFilter(urlInfo, filterIndex))
					{
						Color color = null;
						if (referrerCategories != null)
						{
							// A URL in the default category takes its colour from its domain's
							// category.
							categ = urlInfo.GetCategoryID();
							if (categ == ReferrerCategory.GetDefaultCategory()
									.GetId())
								categ = domainGroup.domain.GetCategoryID();
							
							ReferrerCategory ref = (ReferrerCategory) referrerCategories
									.GetValue(Integer.valueOf(categ));
							if (ref != null)
								color = ref.GetColor();
						}
						if (color != null)
						{
							urlInfo.SetForegroundColor(color);
						}

						tmp.add(urlInfo);
						// referrerIds collects only the URLs accepted here. Groups left with no
						// URL get no node.
						referrerIds.add(urlInfo.GetReferrerID());
					}
				}

				if (tmp.size() > 0)
				{
					addDomainNode(domainGroup.domain, tmp, Color.BLACK);
				}
			}
			reloadModel();
			DomainParser[] parsers = ((Project)TargetDomainChart.this.getProject()).getReferrerUrls();
			if (needsSelectionUpdate(parsers)){
				applyUrlSelection(parsers);
			}

			
			setEventsEnabled(true);
			// Only an expanding rebuild refreshes the chart. Sorting from the context menu passes
			// false and keeps the chart as it is.
			if(expand){
				expandTree();
				// the chart follows the referrers the tree now holds
				refreshDependents();
			}
		}

		/**
		 * Rank-filter codes: −100 accepts all. −3000, −2000 and −1000 keep URLs whose rank
		 * changed, fell or rose, and all three reject rank −1 and URLs with no recorded change
		 * date. 100 and up mean an exact rank, so 105 keeps rank 5. 0 to 99 keep ranks above the
		 * code, so 3 keeps ranks from 4 up. Other negatives keep ranks below the absolute value,
		 * so −4 keeps ranks up to 3, rank −1 included.
		 */
		private boolean matchesRankFilter(ReferrerURLInfo urlInfo,
				int filterIndex)
		{
			if (filterIndex == -100)
			{
				return true;
			}
			switch (filterIndex)
			{
				case -3000: // CHANGES
					if (urlInfo.GetLastRankChangeDate() == -1|| urlInfo.GetRank() == urlInfo.GetPreviousRank()
							|| urlInfo.GetRank() == -1)
					{
						return false;
					}
					return true;
				case -2000: // NEGATIVE CHANGES
					if (urlInfo.GetLastRankChangeDate() == -1 || urlInfo.GetRank() >= urlInfo.GetPreviousRank()
							|| urlInfo.GetRank() == -1)
					{
						return false;
					}
					return true;
				case -1000: // POSITIVE CHANGES
					if (urlInfo.GetLastRankChangeDate() == -1 || urlInfo.GetRank() <= urlInfo.GetPreviousRank()
							|| urlInfo.GetRank() == -1)
					{
						return false;
					}
					return true;
			}
			if (filterIndex >= 100)
			{
				return urlInfo.GetRank() == (filterIndex - 100);
			}
			//rank>index
			if (filterIndex >= 0) {
				return urlInfo.GetRank() > filterIndex;
			}
			//rank<|index|
			if (filterIndex < 0) {
				return urlInfo.GetRank() < -filterIndex;
			}
			return false;
		}
	
		
		@Override
		public void loadData() {
			// Categories are reloaded each time. The combo is only refilled when flagged or empty,
			// so an unchanged list keeps its selection.
			referrerCategories = ((Project)TargetDomainChart.this.getProject()).getStorage()
			.refreshReferrerCategories(false, this);

			if (categoryFilter.IsRefreshNeeded() || categoryFilter.getItemCount() == 0) {
				categoryFilter.SetCategories(referrerCategories.GetValuesAsVector());
			}
					
			
			
			referrerDomains = new Hashtable();
			
			ProjectStorage storage = (ProjectStorage) TargetDomainChart.this.getProject().getDatabase();
			// Referrers come from the ids linked to the selected target URLs in the links
			// evolution. Each URL joins the group of its gathered referrer id, and the first URL
			// seen creates the group with its domain.
			if (selectedTargetIds != null && selectedTargetIds.size() > 0) {
				Object[] arr = linksEvolution.GetReferrerIDs(selectedTargetIds.keySet()).toArray ();
					
				for (int i = 0; i < arr.length; i++) {
					ReferrerURLInfo uInfo = storage.getReferrerUrlByReferrerId((Integer)arr[i], false, this);
					if (uInfo == null) {
						continue;
					}
					ReferrerDomain domain = storage.getReferrerDomainById(uInfo.GetDomainID(), false, this);
					DomainGroup grp = new DomainGroup(domain);
					if ((DomainGroup) referrerDomains.get(uInfo.GetGatheredReferrerID()) !=	null) {
						DomainGroup tmp = (DomainGroup) referrerDomains.get(uInfo.GetGatheredReferrerID());
						tmp.addUrlInfo(uInfo);
					} else {
							grp.addUrlInfo(uInfo);
							referrerDomains.put(uInfo.GetGatheredReferrerID(), grp);
					}
				}
			}
			
			// Rebuilding with expand also refreshes the chart.
			refreshTree (true);
			
		}
		
		
		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		@Override
		public JulianDay getRangeEnd() {
			return null;
		}
		@Override
		public JulianDay getRangeStart() {
			return null;
		}

		@Override
		public int getRefreshOrder() {
			return 1;
		}

		@Override
		public int getPanelKind() {
			return 0;
		}
		
		
		public void selectRowAtMouse(MouseEvent evt) {
			// A right-click selects the row under the pointer so the menu acts on it. A
			// multi-selection, or a click outside any row, is left as it is.
			if ((referrerPanel.getTree().getSelectionModel().getSelectionCount() > 1)
					|| !evt.isPopupTrigger()) {
				return;
			}

			Point clickPoint = evt.getPoint();
			int clickRow = getTree().getRowForLocation((int) clickPoint.getX(), (int) clickPoint.getY());
			if (clickRow < 0) {
				return;
			}
			referrerPanel.getTree().clearSelection();
			referrerPanel.getTree().setSelectionRow(clickRow);

		}  
		public void openSelectedDomain (){
			TreePath selection = referrerPanel.getTree().getSelectionPath();
			if (selection == null) {
				return;
			}
			Object nodes[] = selection.getPath ();
			// Node 1 of the path is the referrer domain, whatever depth was selected.
			String domain = nodes.length > 1 ? nodes[1].toString(): null;
			if (domain == null) {
				return;
			}
			((Project) TargetDomainChart.this.getProject()).showTargetDomain(domain);
		}
		
		public void expandAll(){
			TreePath selection = getTree().getSelectionPath();
			try
			{
				int row = 0;
				// The row count is read again on each pass: expanding a row adds rows below it,
				// and the loop then reaches and expands those too. The selection is restored
				// afterwards.
				while (row < getTree().getRowCount())
				{
					getTree().expandRow(row);
					row++;
				}
			} catch (ArrayIndexOutOfBoundsException e)
			{
				AbstractApplication.log(Level.FINE,
						"Cannot expand tree!", e);
			}
		
			getTree().setSelectionPath(selection);
		}
		
		public void collapseAll () {
			TreePath selection = getTree().getSelectionPath();
			try
			{
				int row = 0;
				while (row < getTree().getRowCount())
				{
					getTree().collapseRow(row);
					row++;
				}
			} catch (ArrayIndexOutOfBoundsException e)
			{
				AbstractApplication.log(Level.FINE,
						"Cannot collapse tree!", e);
			}
			// Collapsing can move or hide the selected row, so the saved path is selected again.
			getTree().setSelectionPath(selection);
		}
		
		private void loadSelectedTargets(DelegatingDatabase handle) throws SQLite.Exception {
			// With all targets selected, selectedTargetIds keeps its previous value.
			if (targetPanel.isAllSelected()) {
				//all pages
				return;
			}
			targetSelectionStore.setFilter(targetPanel.getInput());
			selectedTargetIds = targetSelectionStore.getUrlIdMap(handle);
			// A filter that maps to no ids is retried without a filter.
			if (selectedTargetIds == null)
			{
				targetSelectionStore.setFilter(null);
				selectedTargetIds = targetSelectionStore.getUrlIdMap(handle);
			}
			targetPanel.resetInputChanged();
		}
		
		private void updateSelectedDates() {
			if (!needsReload) {
				return;
			}

			((Project)TargetDomainChart.this.getProject()).clearStep2Cache ();
			Vector arr = ((Project)TargetDomainChart.this.getProject())
					.getStep2UpdateDates(false, this);
			if (arr == null || arr.size() == 0) {
				startDay = new JulianDay(-1);
				endDay = new JulianDay(-1);
				selectedDates = new Vector();
				return;
			}


			int st = chart.getRangeStart().GetJulianDay();
			int end = chart.getRangeEnd().GetJulianDay();

			// The dates are newest first: index 0 is the latest date and the last index is the
			// oldest. If the chart's range starts after the latest date or ends before the oldest,
			// no dates are selected.
			DataRangeFilter first = (DataRangeFilter)arr.get(arr.size() -1);
			DataRangeFilter last = (DataRangeFilter)arr.get(0);
			
			if (st != -1 && st > last.getDay().GetJulianDay() ||
				end != -1 && end < first.getDay().GetJulianDay()) {
				startDay = new JulianDay(-1);
				endDay = new JulianDay(-1);
				selectedDates = new Vector();
				return;
			}
			
			// A start day with no exact date falls to the older end of the pair of dates around
			// it. For example, with [d30, d20, d10] and start 15, the pair d10/d20 matches and
			// index 2 (d10) is used. With no pair matching, the oldest index is used.
			int stIdx = arr.indexOf(new DataRangeFilter (st, false));
			if (stIdx == -1) {
				boolean find = false;
				int i = arr.size () - 2;
				DataRangeFilter one = null;
				DataRangeFilter two = null;
				while (i >= 0 && !find ) {
					one = (DataRangeFilter) arr.get(i + 1);
					two = (DataRangeFilter) arr.get(i);
					if (st >= one.getDay().GetJulianDay() &&
						st <= two.getDay().GetJulianDay()) {
						stIdx = i + 1;
						find = true;
					}
					i--;
				}
				if  (!find) {
					stIdx = arr.size() -1;
				}
			}

			DataRangeFilter dr = (DataRangeFilter) arr.get(stIdx);
			// An incremental start moves to the next older full frame, so the list begins at a
			// complete count. For example, [d30 full, d20 incremental, d10 full] starting at d20
			// moves to d10.
			if (dr.isIncremental()) {
				for (int i = stIdx + 1; i < arr.size (); i++) {
					int p = i;
					dr = (DataRangeFilter) arr.get(i);
					if (!dr.isIncremental()) {
						stIdx = p;
						break;
					}
				}
			}
			startDay = dr.getDay(); 
			// An end day that is not among the dates falls back to index 0, the newest date. The
			// selection then runs from endIdx to stIdx inclusive.
			int endIdx = arr.indexOf(new DataRangeFilter (end, false));
			if (endIdx == -1) {
				endIdx = 0;
			}
			endDay = ((DataRangeFilter) arr.get(endIdx)).getDay();
			selectedDates = new Vector (arr.subList(endIdx, stIdx + 1));
			needsReload = false;
		}

		public Vector getSelectedDates() {
			return selectedDates;
		}
		
		
		@Override
		public void prepareData()  {
			try
			{
				// Order matters: target ids first, then the dates, which read the chart's range,
				// then the links evolution built from both. A target lookup failure is logged and
				// the steps after it still run.
				loadSelectedTargets(this);			
			} catch (SQLite.Exception e) {
				AbstractApplication
				.log(Level.INFO,
						getPanelName() + " failed to retrieve " +
						"selected target IDs ",
						e);
			}
			updateSelectedDates();

			linksEvolution =
				((Project)TargetDomainChart.this.getProject()).refreshLinksCountEvolution(this, linksEvolution, null, 
						startDay, endDay, selectedDates, false);
		
		}
		
		public void onReportInputChanged(ReportInputChangedEvent e) {
			// A range change makes the dates stale and the links evolution out of sync before this
			// panel refreshes.
			needsReload = true;
			if (linksEvolution != null) {
				linksEvolution.SetInSync(false);
			}
			refreshView();
		}
		
		public void resetOnEvent(ProjectChangeEvent e) {
			// ALL and UPDATE_DATES clear the cached dates so that updateSelectedDates runs again.
			if (e != null && (e.has(LinkManagerEvent.ALL) || e.has(LinkManagerEvent.UPDATE_DATES))) {
				needsReload = true;
				startDay = new JulianDay(-1);
				endDay = new JulianDay(-1);
				selectedDates = new Vector ();
			}
		}
		
		/**
		 * Keys and ranges are delegated to the chart, so the range panel and the chart use the
		 * same stored values.
		 */
		public String getValueRangeMaxCustomKey() {
			return chart.getValueRangeMaxCustomKey();
		}
		
		public String getValueRangeMinCustomKey() {
			return chart.getValueRangeMinCustomKey();
		}
		
		public String getValueRangeStartKey() {
			return chart.getValueRangeStartKey();
		}
		
		public String getValueRangeEndKey() {
			return chart.getValueRangeEndKey();
		}
		
		public String getTimeRangeStartKey() {
			return chart.getTimeRangeStartKey();
		}
		
		public String getTimeRangeEndKey() {
			return chart.getTimeRangeEndKey();
		}
		
		public String getTimeRangeCustomStartKey() {
			return chart.getTimeRangeCustomStartKey();
		}
		
		public String getTimeRangeCustomEndKey() {
			return chart.getTimeRangeCustomEndKey();
		}
		
		public String getTimeRangeIndexKey() {
			return chart.getTimeRangeIndexKey();
		}
		
		public String getValueRangeIndexKey() {
			return chart.getValueRangeIndexKey();
		}
		
		public int getValueRangeIndex() {
			return chart.getValueRangeIndex();
		}
		
		public void setRange(long min, long max) {
			chart.setRange(min, max);
		}
		public void attachDialog(TimeRangeDialog dialog) {
			chart.attachDialog(dialog);
		}
		
		/* TimeRangeHost of the range panel: the chart's keys and value range, as Chart names them. */
		public String getTitle() { return getValueRangeMaxCustomKey(); }
		public String getFromLabel() { return getValueRangeMinCustomKey(); }
		public String getToLabel() { return getValueRangeStartKey(); }
		public String getOkCaption() { return getValueRangeEndKey(); }
		public String getCancelCaption() { return getTimeRangeStartKey(); }
		public String getHelpCaption() { return getTimeRangeEndKey(); }
		public String getDateFormat() { return getTimeRangeCustomStartKey(); }
		public String getTimeFormat() { return getTimeRangeCustomEndKey(); }
		public String getPrefix() { return getTimeRangeIndexKey(); }
		public String getSuffix() { return getValueRangeIndexKey(); }
		public int getPrecision() { return getValueRangeIndex(); }
		
		
	
	}

	@Override
	public Hashtable getSettings ()
	{
		
		// Every value is stored as a decimal string. When the last entry of either combo is
		// selected, 0 is stored instead; for example, index 4 of 5 items is saved as "0".
		Hashtable ret = new Hashtable ();
		ret.put(CATEGORY_FILTER_ID_KEY,
				Integer.toString(categoryFilter.GetSelectedCategory ().GetId()));
		ret.put(REFERRER_FILTER_INDEX_KEY, 
				Integer.toString(referrerFilter.GetSelectedIndex()));
		RangeCombo rangeCombo = chartView.getRangeCombo();
		
		int rangeIdx = rangeCombo.getSelectedIndex();
		if (rangeIdx < rangeCombo.getItemCount() - 1) {
			ret.put (RANGE_COMBO_INDEX_KEY,
					Integer.toString (rangeIdx));
		} else {
			ret.put (RANGE_COMBO_INDEX_KEY,
					Integer.toString (0));
		}
		
		RangeNavigator timeNavig = chartView.getNavigator();
		int navigIdx = timeNavig.getSelectedIndex();
		
		if (navigIdx < timeNavig.getItemCount() - 1) {
			ret.put (TIMERANGE_COMBO_INDEX_KEY ,
					Integer.toString(navigIdx));
		} else {
			ret.put (TIMERANGE_COMBO_INDEX_KEY ,
					Integer.toString(0));
		}
		return ret;
	}
	
	@Override
	public void applySettings (Hashtable settings) {
		// Settings are kept for later while the chart has not loaded or the categories are stale,
		// because the combos may not hold their entries yet.
		if (!chart.isLoaded() ||
			categoryFilter.IsRefreshNeeded()) {
			pendingSettings = settings;
			return;
		}
		restoreFilters(settings);
		
		// The rebuild with expand makes the chart follow the applied filters.
		referrerPanel.refreshTree(true);
	}
	public void restoreFilters (Hashtable settings) {
		// Each of the four keys must be present with an integer string, or Integer.parseInt
		// throws. A successful call clears pendingSettings.
		int categoryId = Integer.parseInt((String)
				settings.get(CATEGORY_FILTER_ID_KEY));
		categoryFilter.SelectCategory(categoryId);
		int referrerIdx = Integer.parseInt((String)
				settings.get(REFERRER_FILTER_INDEX_KEY));
		referrerFilter.SetSelectedIndex(referrerIdx);
		chartView.getRangeCombo().setSelectedIndex(Integer.parseInt((String)
					settings.get(RANGE_COMBO_INDEX_KEY)));
		chartView.getNavigator().setSelectedIndex(Integer.parseInt((String)
				settings.get(TIMERANGE_COMBO_INDEX_KEY)));
		pendingSettings = null;
	}

 	class DomainGroup
	{
		/**
		 * One referrer domain and the URLs accepted into it.
		 */
		public ReferrerDomain domain;
		public ArrayList urlInfos;

		DomainGroup(ReferrerDomain domain)
		{
			this.domain = domain;
			urlInfos = new ArrayList();
		}

		public void addUrlInfo(ReferrerURLInfo urlInfo)
		{
			// Each URL starts with a black foreground; rebuildTree may recolour it by category.
			// Its rank colour comes from the application's colour for that rank.
			urlInfo.SetForegroundColor (Color.BLACK);
			urlInfo.SetRankColor(Application.GetColorForPR(urlInfo
					.GetRank()));
			urlInfos.add(urlInfo);
		}

		@Override
		public String toString()
		{
			return domain.toString();
		}

		@Override
		public int hashCode() {
			// Equality and hash both use only the domain id, so two groups for one domain are
			// equal.
			return domain.GetID().hashCode();
		}
		
		@Override
		public boolean equals(Object other)
		{
			if (other == null)
				return false;
			if (other instanceof DomainGroup)
				return domain.GetID().equals(
						((DomainGroup) other).domain.GetID());
			else
				return false;
		}
	}
	class TreeContextMenu extends MouseAdapter
	{

		/**
		 * Four mutually exclusive sort entries (path or rank, each ascending or descending),
		 * expand-all and collapse-all, and a domain-details entry.
		 */
		private JPopupMenu popupMenu = new JPopupMenu();
		private JCheckBoxMenuItem[] sortItems = new JCheckBoxMenuItem[4];
		private JMenuItem[] expandCollapseItems;

		private JMenuItem[] detailItems;

		class SortItemListener implements ActionListener
		{
			private int column;
			private boolean ascending;
			private JCheckBoxMenuItem item;

			public SortItemListener(int col, boolean asc, JCheckBoxMenuItem item)
			{
				column = col;
				ascending = asc;
				this.item = item;
			}

			public void actionPerformed(ActionEvent actionevent)
			{
				// The sort is applied first, then this item is checked and the other three
				// unchecked, so exactly one check mark shows.
				applySort(column, ascending);
				item.setSelected(true);
				for (int i = 0; i < sortItems.length; i++)
				{
					if (item != sortItems[i])
					{
						sortItems[i].setSelected(false);
					}
				}
			}
		}

		public TreeContextMenu()
		{
			sortItems[0] = new JCheckBoxMenuItem(Message.Arg(Application.getBundle(),
					"sort.url.asc"));
			sortItems[0].addActionListener(new SortItemListener(0, true,
					sortItems[0]));
			sortItems[1] = new JCheckBoxMenuItem(Message.Arg(Application.getBundle(),
					"sort.url.desc"));
			sortItems[1].addActionListener(new SortItemListener(0, false,
					sortItems[1]));

			sortItems[2] = new JCheckBoxMenuItem(Message.Arg(Application.getBundle(),
					"sort.rank.asc"));
			sortItems[2].addActionListener(new SortItemListener(1, true,
					sortItems[2]));
			sortItems[3] = new JCheckBoxMenuItem(Message.Arg(Application.getBundle(),
					"sort.rank.desc"));
			sortItems[3].addActionListener(new SortItemListener(1, false,
					sortItems[3]));

			for (int i = 0; i < sortItems.length; i++)
				popupMenu.add(sortItems[i]);

			expandCollapseItems = new JMenuItem[2];
			expandCollapseItems[0] = new JMenuItem(Message.Arg(Application.getBundle(),
					"expand.all"));
			expandCollapseItems[1] = new JMenuItem(Message.Arg(Application.getBundle(),
					"collapse.all"));
			expandCollapseItems[0].addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					 referrerPanel.expandAll();
				}
			});
			expandCollapseItems[1].addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					referrerPanel.collapseAll();
				}
			});
			
			popupMenu.addSeparator();
			for (int i = 0; i < expandCollapseItems.length; i++)
				popupMenu.add(expandCollapseItems[i]);
			detailItems = new JMenuItem[2];
			detailItems[0] = new JMenuItem(Message.Arg(
					Application.getBundle(), "view.contact.details"), new ImageIcon (
									ClassLoader.getSystemResource(
									"com/evdevel/ui/images/show-contact16.png")));
			detailItems[0].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					referrerPanel.openSelectedDomain();
				}	
			});
			
			popupMenu.addSeparator();
			popupMenu.add(detailItems[0]);
			
			
		}

		public void setSortSelection(int column, boolean ascending)
		{
			// Column 0 maps to items 0 and 1, column 1 to items 2 and 3. Any other column checks
			// item 0.
			int index2Select = 0;

			switch (column)
			{
				case 0:
					index2Select = ascending ? 0 : 1;
					break;
				case 1:
					index2Select = ascending ? 2 : 3;
					break;
			}

			for (int i = 0; i < sortItems.length; i++)
			{
				if (i == index2Select)
				{
					sortItems[i].setSelected(true);
				} else
				{
					sortItems[i].setSelected(false);
				}
			}
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			showPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			showPopup(e);
		}

		private void showPopup(MouseEvent e)
		{
			// On the tree the menu opens only on the platform's popup trigger. Other sources, such
			// as the sort button, open it on any press or release.
			if (e.getSource() instanceof JTree)
			{
				if (!e.isPopupTrigger())
				{
					return;
				}
			} 
			referrerPanel.selectRowAtMouse(e);

			JComponent source = (JComponent)e.getSource();
			popupMenu.show(source, e.getPoint().x, e.getPoint().y);

		}

		private void applySort(int column, boolean asc)
		{
			// The new order is applied to the tree without expanding it, so the chart is not
			// refreshed.
			sortSettings.setSortColumn(column);
			sortSettings.setAscending(asc);
			referrerPanel.refreshTree (false);
		}
	}
	
	class TreeSimpleRender extends JPanel {
		private String mURL;
		private String mRank;
		private Color mURLColor;
		private Color mRankColor;
		private JLabel mURLLabel;
		private Font mBoldFont;
		private Font mNormalFont;
		
		/**
		 * Rank label on the left, URL label on the right, both opaque so their backgrounds show.
		 */
		private JLabel mLabelRank;
		
		public TreeSimpleRender () {
			super (new BorderLayout());
			setForeground(Color.white);
			setOpaque(true);
			mURLColor = new Color(0);
			mURLLabel= new JLabel();
			mNormalFont = mURLLabel.getFont();
			
			mBoldFont = new Font(mNormalFont.getName(), Font.BOLD, 
					mNormalFont.getSize());
			mURLLabel.setOpaque(true);
			mLabelRank = new JLabel();
			mLabelRank.setOpaque(true);
			mLabelRank.setFont(mBoldFont);
			mLabelRank.setBorder (BorderFactory.createEmptyBorder(0,0,0,5));
			add(mURLLabel, BorderLayout.EAST);
			add(mLabelRank, BorderLayout.WEST);
		}
		
		public void Setup (String url, Color urlCol, int pr, Color prCol, boolean selected, boolean avail) {
			mURL = url;
			mURLColor = urlCol;
			// A rank of −1 or below is shown as "-". A null URL colour means emphasis colour in
			// bold. With avail false the rank is blanked. Selected cells use the scheme's
			// selection colours on both labels.
			if (pr > -1) {
				mRank = "" + pr;
			} else  {
				mRank = "-";
			}
			mRankColor = prCol;
			
			mURLLabel.setText (mURL);
			if (mURLColor ==null) {
				mURLColor = ColorScheme.getEmphasisColor();
				mURLLabel.setFont(mBoldFont);
			} else {
				mURLLabel.setFont(mNormalFont);
			}
			mLabelRank.setText(avail ? mRank : "");
			if (!selected) {
				mURLLabel.setForeground(mURLColor);
				mLabelRank.setForeground(mRankColor);
				mLabelRank.setBackground(ColorScheme.getBackground());
				mURLLabel.setBackground(ColorScheme.getBackground());
			} else {
				mLabelRank.setForeground(ColorScheme.getSelectedForeground());
				mLabelRank.setBackground(ColorScheme.getSelectedBackground());
				mURLLabel.setForeground(ColorScheme.getSelectedForeground());
				mURLLabel.setBackground(ColorScheme.getSelectedBackground());
			}
			
		}
		
	}

	/**
	 * Renders referrer domains and referrer URLs with their rank.
	 */
	class TreeRenderer implements TreeCellRenderer
	{
		/**
		 * One label and one panel are reused for every cell, refilled on each call.
		 */
		private JLabel defaultLabel = new JLabel();
		private TreeSimpleRender renderPanel = new TreeSimpleRender();

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			if (!(value instanceof InputTreeNode))
			{
				defaultLabel.setText(value.toString());
				return defaultLabel;
			}
			InputTreeNode node = (InputTreeNode) value;
			if (node.GetContent() instanceof ReferrerDomain)
			{
				ReferrerDomain domain = (ReferrerDomain) node.GetContent();
				// Domain nodes are drawn in black with the domain's rank. URL nodes show "/" plus
				// their path, or plus the all-pages label when the path is empty or "/".
				renderPanel.Setup(domain.toString(), Color.black, domain.GetRank(),
						Application.GetColorForPR(domain.GetRank()), selected, true);
				return renderPanel;
			}
			if (node.GetContent() instanceof ReferrerURLInfo)
			{
				ReferrerURLInfo urlInfo = (ReferrerURLInfo) node.GetContent();
				String path = urlInfo.GetURLPath();
				if (path.length() == 0 || path.equals(SLASH))
				{
					path = ALL_PAGES_LABEL;
				}
				renderPanel.Setup(SLASH + path, urlInfo.GetForegroundColor(), urlInfo.GetRank(),
						urlInfo.GetRankColor(), selected, true);
				return renderPanel;
			}
			defaultLabel.setText(node.GetContent().toString());
			return defaultLabel;
		}
	}

	/**
	 * Orders referrer URLs by path or by rank.
	 */
	class UrlInfoComparator implements Comparator
	{
		/**
		 * Column 0 compares paths case-insensitively and breaks ties by rank; column 1 compares
		 * ranks and breaks ties by path.
		 */
		private int sortColumn = 0;
		private boolean ascending = true;

		public UrlInfoComparator(boolean ascending, int sortColumn)
		{
			this.ascending = ascending;
			this.sortColumn = sortColumn;
		}

		public int compare(Object o1, Object o2)
		{
			ReferrerURLInfo u2 = (ReferrerURLInfo) o2;
			ReferrerURLInfo u1 = (ReferrerURLInfo) o1;
			int result = 0;

			switch (sortColumn)
			{
				case 0:
					result = u1.GetURLPath()
					.compareToIgnoreCase(u2.GetURLPath());
					if (result == 0)
					{
						// Ranks are compared after adding 1, so −1 (no rank) counts as 0. In
						// ascending order, rank −1 therefore comes before rank 3, since (3 + 1) −
						// (−1 + 1) = 4.
						result = u1.GetRank() + 1 - (u2.GetRank() + 1);
					}
					break;
				case 1:
					result = (u1.GetRank() + 1 - (u2.GetRank() + 1));
					if (result == 0)
					{
						result = u1.GetURLPath().compareToIgnoreCase(
								u2.GetURLPath());
					}
					break;
			}
			return ascending ? result : -result;
		}
	}

	class DomainGroupComparator extends ColumnDescriptor
	{
		/**
		 * Starts on column 1, rank, matching the restoreState default.
		 */
		public DomainGroupComparator() {
			setSortColumn(1);
		}
		@Override
		public int compareColumn(Object o1, Object o2, int column,
				boolean asc)
		{
			DomainGroup dom2 = (DomainGroup) o2;
			DomainGroup dom1 = (DomainGroup) o1;
			int result = 0;
			String domain1 = dom1.domain.toString();
			String domain2 = dom2.domain.toString();

			// Same scheme as UrlInfoComparator, applied to the domain name and domain rank. asc
			// flips the sign of the result.
			switch (column)
			{
				case 0:
					result = domain1.compareToIgnoreCase(domain2);
					if (result == 0)
					{
						result = dom1.domain.GetRank() + 1
								- (dom2.domain.GetRank() + 1);
					}
					break;
				case 1:
					result = dom1.domain.GetRank() + 1
							- (dom2.domain.GetRank() + 1);
					if (result == 0)
					{
						result = domain1.compareToIgnoreCase(domain2);
					}
					break;
			}
			return asc ? result : -result;
		}
	}
	
	/**
	 * Clears the selection of the referrer tree.
	 */
	class SelectAllAction extends AbstractAction	{

		/**
		 * Referrer panel whose tree selection is cleared. With no selection, storeSelection clears
		 * the project's referrer URL list.
		 */
		ReferrerInputPanel mSI;

		public SelectAllAction(ReferrerInputPanel mSI)	{
			putValue(SMALL_ICON, IconSet.SELECT_ALL_ICON);
			putValue(SHORT_DESCRIPTION,
				Message.Arg(Application.getBundle(), "select.all"));
			this.mSI = mSI;
		}

		public void actionPerformed(ActionEvent e)
		{
			mSI.getTree().getSelectionModel().clearSelection();
		}

	}

}
