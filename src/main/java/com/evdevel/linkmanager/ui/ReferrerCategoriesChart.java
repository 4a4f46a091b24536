/*
 * Provides a Swing report panel that charts link counts over time, with one series per referrer
 * category, for the targets and referrers picked in two trees. The constructor chains the panels
 * so that the target tree feeds the range control panel, that panel notifies the referrer tree,
 * and the referrer tree drives the chart. Data changes come in through onDataChanged or as merged
 * pending events. They mark cached result sets out of sync and queue panel refreshes through
 * addActions. Rebuilding the referrer tree decides which referrer IDs pass the rank, search and
 * category filters; the chart's reset copies that list into filteredReferrerIds before its refresh
 * sums counts per category and day. Sort order, rank filter, excluded categories, divider
 * positions and time ranges are stored in the project database under fixed keys.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.charts.Chart;
import com.evdevel.charts.RangeComboPanel;
import com.evdevel.charts.RangeNavigator;
import com.evdevel.charts.SeriesStyle;
import com.evdevel.event.DataListener;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputListener;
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
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.project.ReferrerIDReader;
import com.evdevel.linkmanager.project.TargetInputReader;
import com.evdevel.linkmanager.util.ColoredTimeSeries;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.data.InputData;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.ActionCategory;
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
import com.evdevel.util.DomainParser;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.RefreshVector;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.UrlOpener;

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
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * All inner panels are non-static inner classes that read and write this instance's fields
 * directly, so they share one set of result sets, filters and ID lists.
 */
public class ReferrerCategoriesChart extends ToolPanelBase {

	/**
	 * Database key for the chart legend's divider position; ReferrerChart.saveSettings writes it
	 * only when the position is positive.
	 */
	private static final String LEGEND_DIV_KEY = "ReferrerCategoriesChart.ChartLegendDiv";

	/**
	 * Database key for the divider between the two trees; restoreSettings falls back to
	 * defaultDividerRatio when the stored value is 0 or less.
	 */
	private static final String DIVIDER_LOCATION_KEY = "ReferrerCategoriesChart.DividerLocation";

	/**
	 * Joins a referrer domain and URL path, both when a URL node is rendered and when a
	 * double-clicked leaf is opened.
	 */
	private static final String SEPARATOR = "/";

	private int dividerLocation;

	/**
	 * Proportional divider position used when no positive pixel location has been stored.
	 */
	private double defaultDividerRatio = 0.5;

	private TargetInputPanel targetPanel;

	private ReferrerInputPanel referrerPanel;

	/**
	 * Holds the merged change flags built by mergePendingEvent until refreshPending consumes them
	 * and sets the field back to null.
	 */
	private DatabaseChangeInfo pendingEvent;

	private RangeControlPanel timeRangePanel;

	private ReferrerChart chartPanel;

	/**
	 * Filled by ReferrerInputPanel.loadExcludedIds; its key set is turned into referrer IDs in
	 * ReferrerInputPanel.refresh. It is reset to null on every full refresh.
	 */
	private Hashtable excludedReferrerIds = null;

	/**
	 * The referrer IDs the chart plots. addDayValues skips any referrer not in it, so while it is
	 * null no point is added at all.
	 */
	private ArrayList filteredReferrerIds = null;

	private JSplitPane splitPane;

	/**
	 * Fallback palette for series whose own colour is missing or opaque black; paletteColor wraps
	 * its index with a modulo, so any counter value maps to an entry.
	 */
	public static Color[] CHART_COLORS = { new Color(51, 102, 0), new Color(153, 153, 0), new Color(153, 51, 0),
			new Color(153, 0, 51), new Color(153, 0, 153), new Color(0, 0, 153), new Color(0, 153, 153),
			new Color(0, 204, 153), new Color(51, 204, 0), new Color(204, 204, 0), new Color(204, 153, 0),
			new Color(204, 102, 0), new Color(204, 0, 102), new Color(204, 0, 204), new Color(153, 0, 204),
			new Color(0, 0, 204), new Color(0, 102, 204), new Color(0, 153, 204), new Color(0, 204, 204),
			new Color(0, 255, 51), new Color(204, 255, 0), new Color(255, 204, 0), new Color(255, 153, 0),
			new Color(255, 102, 0), new Color(255, 0, 102), new Color(204, 0, 255), new Color(153, 0, 255),
			new Color(0, 51, 255), new Color(0, 153, 255), new Color(0, 204, 255), new Color(51, 255, 204),
			new Color(51, 255, 51), new Color(204, 255, 51), new Color(204, 255, 51), new Color(255, 204, 51),
			new Color(255, 153, 51), new Color(255, 153, 51), new Color(255, 51, 153), new Color(255, 51, 255),
			new Color(153, 51, 255), new Color(102, 0, 255), new Color(51, 51, 255), new Color(51, 153, 255),
			new Color(51, 204, 255), new Color(102, 255, 204), new Color(102, 255, 153), new Color(204, 255, 102),
			new Color(255, 204, 102), new Color(255, 153, 102), new Color(255, 102, 153), new Color(255, 102, 255),
			new Color(153, 102, 255), new Color(102, 102, 255), new Color(102, 153, 255), new Color(153, 255, 204),
			new Color(204, 255, 153), new Color(255, 255, 153), new Color(255, 153, 153), new Color(255, 153, 255),
			new Color(204, 153, 255), new Color(153, 153, 255), new Color(153, 204, 255), new Color(153, 255, 255),
			new Color(204, 255, 204), new Color(255, 255, 204), new Color(255, 204, 204), new Color(255, 204, 255),
			new Color(204, 204, 255), new Color(204, 255, 255) };

	/**
	 * Reloaded by both TargetInputPanel.refresh and ReferrerChart.refresh; addDayValues maps
	 * target domain IDs to their URL IDs through it.
	 */
	private TargetURLResultSet targetUrlResultSet;

	/**
	 * Non-null once any refresh has run; isExportable uses that as the test for whether chart data
	 * exists.
	 */
	private TargetDomainResultSet targetDomainResultSet;

	/**
	 * Shared by the referrer tree sort, the popup's check marks and saveState/restoreState, so a
	 * change made in any one of them shows in the others.
	 */
	private DomainSortComparator sortComparator = new DomainSortComparator();

	private SearchComponent searchComponent;

	private JPanel searchHolderPanel;

	private JLabel titleLabel;

	/**
	 * Its selected index is the rank code that matchesRankFilter interprets. Changing it rebuilds
	 * the referrer tree through RefreshAfterFilterSelection.
	 */
	private ReferrerFilter referrerFilter = new ReferrerFilter();

	private JButton excludeButton;

	/**
	 * Counts the series that took a palette colour; refreshSeries resets it to 0 so colour
	 * assignment starts again from the first palette entry.
	 */
	private int seriesCounter;

	private ReferrerCategoriesChart chartOwner;

	/**
	 * Loaded by ReferrerInputPanel.refresh. Until then addDayValues returns early and rebuildTree
	 * applies no category colour or exclusion.
	 */
	private ReferrerCategoryResultset referrerCategories;

	private ArrayList rankOptions;

	private LinksCountEvolutionResultSet linksCountResultSet = new LinksCountEvolutionResultSet(0, 1, 2, 3);

	/**
	 * Days already processed in the current ReferrerChart.refresh run; it is passed to
	 * GetLinksCount with each lookup.
	 */
	private ArrayList currentDayItems = new ArrayList();

	/**
	 * Rebuilt by rebuildTree from every URL that passes the search, rank and category filters;
	 * ReferrerChart.loadSelectedReferrerIds hands this same list to the chart.
	 */
	private ArrayList selectedReferrerIds = new ArrayList();

	/**
	 * Reader that loadExcludedIds uses to fetch the referrer ID map. It is tried with the target
	 * input as filter first and then without a filter.
	 */
	private TargetInputReader excludedIdStore;

	/**
	 * Its description names the chart in the log message written when ReferrerChart.reset fails.
	 */
	private ReferrerIDReader chartNameHolder;

	/**
	 * Shown in place of an empty or "/" URL path; the leading space sets it apart from the
	 * separator that the renderer prepends.
	 */
	private static String indexPageLabel = " " + Message.Arg(Application.getBundle(), "index.page");

	/**
	 * Stored as a boolean; restoreState defaults it to false, so the tree sorts descending until
	 * the user picks an order.
	 */
	private static final String SORT_ORDER_KEY = "ReferrerCategoriesChart.ReferrerInputPanel.SortOrder";

	private static final String SORT_CRITERIA_KEY = "ReferrerCategoriesChart.ReferrerInputPanel.SortCriteria";

	/**
	 * Default -100 in restoreState, which matchesRankFilter treats as showing every referrer.
	 */
	private static final String FILTER_INDEX_KEY = "ReferrerCategoriesChart.ReferrerInputPanel.FilterIndex";

	private ContextHelpItem helpReport = ContextHelpFactory.create("backlinks-report", null);

	private ContextHelpItem helpUrlInput = ContextHelpFactory.create("backlinks-evo-urlinput", null);

	private ContextHelpItem helpRefInput = ContextHelpFactory.create("refinput", null);

	private ContextHelpItem helpCategoryFilter = ContextHelpFactory.create("backlinks-evo-category-filter", null);

	private ContextHelpItem helpRankFilter = ContextHelpFactory.create("backlinks-evo-rank-filter", null);

	private ContextHelpSet helpManager;

	/**
	 * Each category gets its own boolean key made of this prefix plus the category ID, written for
	 * every category by saveExcludedCategories.
	 */
	private static final String EXCLUDED_KEY_PREFIX = "CategoryIsExcluded.";

	/**
	 * IDs of the categories hidden from the referrer tree. It is null until loadExcludedCategories
	 * first runs.
	 */
	private IntHashSet excludedCategoryIds;

	/**
	 * Keys of the Hashtable exchanged by getSettings and applySettings; each value is a decimal
	 * string.
	 */
	public static final String RANK_FILTER_INDEX = "rank filter index";

	public static final String RANGE_COMBO_INDEX = "range combo index";

	public static final String TIMERANGE_COMBO_INDEX = "timerange combo index";

	public ReferrerCategoriesChart(Project owner) {
		super(owner, 11);
		getProject().registerChart(this);
		targetPanel = new TargetInputPanel(this);
		referrerPanel = new ReferrerInputPanel(this);
		chartPanel = new ReferrerChart(this);
		// The range panel receives both input panels and is placed between them in the selection
		// chain set up below.
		timeRangePanel = new RangeControlPanel(this, targetPanel, referrerPanel);
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerLocation(.5);
		splitPane.setResizeWeight(.5);
		// Wires the chain: target changes reach the range panel, the range panel notifies the
		// referrer panel, and the referrer panel drives the chart.
		targetPanel.setDependentPanel(timeRangePanel);
		timeRangePanel.addListener((InputListener) referrerPanel);
		referrerPanel.setDependentPanel(chartPanel);
		// Choices offered by the range control panel built in createLeftPanel.
		rankOptions = new ArrayList();
		rankOptions.add("10");
		rankOptions.add("50");
		rankOptions.add("100");
		rankOptions.add("500");
		rankOptions.add("1000");
		chartOwner = this;
		// Both readers are named after this string, which includes the chart title.
		String chartName = "ReferrerCategoriesChart  [" + getChartTitle() + "]";
		excludedIdStore = new TargetInputReader(owner, chartName);
		chartNameHolder = new ReferrerIDReader(owner, chartName);
	}

	/**
	 * Checklist dialog of referrer categories in which a checked entry means excluded. The
	 * constructor builds and shows it and reads referrerCategories and excludedCategoryIds, so
	 * ReferrerInputPanel.refresh must already have loaded both.
	 */
	class ExcludedCategoriesSelection extends EscapeDialog {

		private Vector mReferrerCategories;

		private JList mCategList;

		private JButton mDeselectAll;

		private JButton mOk;

		public ExcludedCategoriesSelection() {
			super(UserInterface.GetFrame(), UserInterface.getMessage("exclude.ref.cat.title"), true);
			// One wrapper per category; each starts checked when its ID is already in
			// excludedCategoryIds.
			mReferrerCategories = new Vector();
			Vector referrers = referrerCategories.GetValuesAsVector();
			for (int i = 0; i < referrers.size(); i++) {
				ReferrerCategory cat = (ReferrerCategory) referrers.get(i);
				mReferrerCategories.add(new CategoryItem(cat, excludedCategoryIds.contains(cat.GetId())));
			}
			BuildPanel();
		}

		private void BuildPanel() {
			mCategList = new JList();

			mCategList.setCellRenderer(new ListRenderer());
			// The list shows the same Vector that clicks and Deselect All change, so revalidate
			// and repaint are enough to show the new check state.
			mCategList.setListData(mReferrerCategories);

			JPanel panel = (JPanel) getContentPane();
			panel.setLayout(new BorderLayout(5, 5));

			mDeselectAll = new JButton(UserInterface.getMessage("reports.custom.deselect"));
			mDeselectAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Iterator it = mReferrerCategories.iterator();
					while (it.hasNext()) {
						CategoryItem catItem = (CategoryItem) it.next();
						catItem.selected = false;
					}
					mCategList.revalidate();
					mCategList.repaint();
				}
			});

			// Check state is toggled by this listener on each click, not by the JList selection,
			// which plays no part in the result.
			mCategList.addMouseListener(new CategoryClickListener());

			mOk = new JButton(UserInterface.OK_TEXT);
			mOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DoOk();
				}
			});

			// Cancel only hides the dialog. Edits stay in the wrappers and never reach
			// excludedCategoryIds, and the filter button builds a fresh dialog every time.
			JButton bCancel = new JButton(UserInterface.CANCEL_TEXT);
			bCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});

			JPanel p1 = new JPanel(new GridLayout(1, 2, 5, 0));
			p1.add(mOk);
			p1.add(bCancel);

			JPanel pb = new JPanel(new BorderLayout());
			pb.add(mDeselectAll, BorderLayout.WEST);
			pb.add(p1, BorderLayout.EAST);

			panel.add(pb, BorderLayout.SOUTH);

			JScrollPane catSp = new JScrollPane(mCategList);
			panel.add(catSp, BorderLayout.CENTER);
			panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			setSize(400, 400);
			setLocationRelativeTo(UserInterface.GetFrame());
			// Shown from the end of the constructor, so creating the object is what opens it.
			setVisible(true);
		}

		/**
		 * Replaces the whole excluded set with the checked items, stores one flag per category,
		 * then rebuilds the referrer tree with fireChange set so the chart follows.
		 */
		private void DoOk() {
			setVisible(false);
			excludedCategoryIds.clear();
			for (Iterator it = mReferrerCategories.iterator(); it.hasNext();) {
				CategoryItem catItem = (CategoryItem) it.next();
				if (catItem.selected) {
					excludedCategoryIds.add(catItem.category.GetId());
				}
			}
			saveExcludedCategories();
			refreshReferrerFilter();
		}

		/**
		 * Pairs a category with its check state; selected means the category is to be excluded.
		 */
		class CategoryItem {
			ReferrerCategory category;

			boolean selected;

			public CategoryItem(ReferrerCategory cat, boolean sel) {
				this.category = cat;
				this.selected = sel;
			}
		}

		/**
		 * One checkbox instance is reused for every row; the category colour becomes its text
		 * colour and the item's flag becomes its check mark.
		 */
		class ListRenderer extends JCheckBox implements ListCellRenderer {

			public ListRenderer() {
				setOpaque(true);

			}

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				ExcludedCategoriesSelection.CategoryItem item = (ExcludedCategoriesSelection.CategoryItem) value;
				setText(item.category.GetName());
				setForeground(item.category.GetColor());
				setBackground(list.getBackground());
				setSelected(item.selected);
				return this;
			}
		}

		class CategoryClickListener extends MouseAdapter {
			@Override
			public void mouseClicked(MouseEvent e) {
				// locationToIndex returns the nearest cell, so a click below the last row is
				// ignored by the bounds check; -1 comes only from an empty list.
				int ix = mCategList.locationToIndex(e.getPoint());
				if (ix == -1 || !mCategList.getCellBounds(ix, ix).contains(e.getPoint())) {
					return;
				}
				((CategoryItem) mReferrerCategories.get(ix)).selected = !((CategoryItem) mReferrerCategories
						.get(ix)).selected;
				mCategList.revalidate();
				mCategList.repaint();
			}
		}
	}

	@Override
	public void clearState() {
	}

	@Override
	public void setScale(double scale) {
	}

	/**
	 * Routes a plain content update through the full-refresh branch of onDataChanged.
	 */
	@Override
	public void updateContent() {
		onDataChanged(new DatabaseChangeInfo(DatabaseChangeInfo.kFullRefresh));
	}

	/**
	 * The range control panel stretches across the width, and the project's default button sits at
	 * natural size in the next grid column.
	 */
	@Override
	protected JPanel createLeftPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.EAST;

		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(0, 3, 0, 0);

		panel.add(timeRangePanel.createPanel(rankOptions), c);
		c.gridx++;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		panel.add(getProject().getDefaultButton(), c);

		return panel;
	}

	/**
	 * Holds the rank filter combo and the category exclusion button; updateExcludeTooltip later
	 * replaces the button's tooltip with one that includes the excluded count.
	 */
	@Override
	protected JPanel createRightPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		panel.add(new JLabel(Message.Arg(Application.getBundle(), "pagerank") + ":"));
		panel.add(referrerFilter);
		panel.add(Box.createHorizontalStrut(5));

		panel.add(new JLabel(UserInterface.getMessage("ref.cat.chart") + ":"));
		excludeButton = new JButton(UserInterface.loadIcon("com/evdevel/ui/images/filter1.png"));
		excludeButton.setToolTipText(UserInterface.getMessage("exclude.ref.cat"));
		excludeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each press opens a new selection dialog built from the current exclusions.
				new ExcludedCategoriesSelection();
			}

		});
		excludeButton.setMargin(new Insets(2, 3, 2, 2));
		excludeButton.setFocusable(false);
		panel.add(excludeButton);
		panel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 0));

		return panel;
	}

	/**
	 * Places the target tree above the referrer tree in the split pane; the referrer header shows
	 * either the title label or the search field, with search, sort and clear-selection buttons
	 * beside it.
	 */
	@Override
	protected JPanel createTopPanel() {
		JPanel topPanel = new JPanel(new BorderLayout());

		splitPane.setBorder(BorderFactory.createEmptyBorder());
		splitPane.setResizeWeight(.5);

		JPanel p = new JPanel(new BorderLayout());
		p.add(((Project) getProject()).createTargetDomainsHeaderPanel(targetPanel, null, null), BorderLayout.NORTH);
		p.add(targetPanel.createScrollPanel(IconSet.TARGET_LIST_ICON), BorderLayout.CENTER);
		Project proj = (Project) getProject();
		targetPanel.getTree().addMouseListener(proj.createPopupListener(true));
		splitPane.setTopComponent(p);

		// Created here and not in the constructor, which is why restoreState and rebuildTree check
		// it for null.
		searchComponent = new SearchComponent(Application.getBundle());
		JPanel inputPanel2 = new JPanel(new BorderLayout());

		inputPanel2.add(referrerPanel.createTreePanel(new ReferrerTreeCellRenderer(), IconSet.REFERRERS_TREE_ICON),
				BorderLayout.CENTER);
		titleLabel = new JLabel(Message.Arg(Application.getBundle(), "backlinks.title"));
		searchHolderPanel = new JPanel(new BorderLayout());
		searchHolderPanel.add(titleLabel, BorderLayout.CENTER);

		// The action behind this button clears the referrer tree's selection.
		JButton button = new JButton(new SelectAllAction(referrerPanel));
		button.setMargin(UserInterface.getDefaultInsets());
		button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory
				.createEmptyBorder(2, 2, 2, 2)));
		button.setFocusable(false);

		titleLabel.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory
				.createEmptyBorder(2, 2, 2, 2)));
		JPanel buttonHolder = new JPanel(new GridLayout(1, 3));
		JButton sort = new JButton(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/sort.png")));
		sort.setFocusable(false);
		sort.setToolTipText(Message.Arg(Application.getBundle(), "sort.ref.tip"));
		// The sort button shares the tree's popup handler. showPopup checks isPopupTrigger only
		// for JTree sources, so any press or release on this button opens the menu.
		sort.addMouseListener(referrerPanel.popupHandler);
		sort.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory
				.createEmptyBorder(2, 2, 2, 2)));
		sort.setMargin(UserInterface.getDefaultInsets());

		buttonHolder.add(searchComponent.GetShowSearchButton());
		buttonHolder.add(sort);
		buttonHolder.add(button);
		searchHolderPanel.add(buttonHolder, BorderLayout.EAST);
		inputPanel2.add(searchHolderPanel, BorderLayout.NORTH);
		splitPane.setBottomComponent(inputPanel2);

		topPanel.add(splitPane, BorderLayout.CENTER);
		// Both quick actions call the chart directly and return false from execute.
		quickActionsPanel = new QuickActionsPanel();
		ActionCategory chartActions = new ActionCategory(UserInterface.getMessage("cr.chart"));
		chartActions.addItem(new ProgressTracker(Message.Arg(AbstractApplication.getBundle(), "chart.fit.to.page"),
				Message.Arg(AbstractApplication.getBundle(), "chart.fit.to.page.desc"),
				UserInterface.transparentIcon) {

			@Override
			public boolean execute() {
				chartPanel.fitToPage();
				return false;
			}
		});
		chartActions.addItem(new ProgressTracker(Message.Arg(AbstractApplication.getBundle(), "button.saveas"), Message
				.Arg(AbstractApplication.getBundle(), "button.saveas"), UserInterface.transparentIcon) {

			@Override
			public boolean execute() {
				chartPanel.saveChartAsImage(UserInterface.GetFrame());
				return false;
			}
		});
		quickActionsPanel.AddCategory(chartActions);
		topPanel.add(quickActionsPanel, BorderLayout.SOUTH);
		return topPanel;
	}

	@Override
	protected JComponent createCenterComponent() {
		return chartPanel.getMainPanel();
	}

	/**
	 * Puts the right panel in grid column 0 and the left panel in column 1 above the chart, so the
	 * filters appear before the range controls.
	 */
	@Override
	protected JPanel createBottomPanel() {
		JPanel bottomPanel = new JPanel(new BorderLayout());

		JPanel parentPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		bottomPanel.add(parentPanel, BorderLayout.NORTH);
		parentPanel.add(getRightPanel(), c);

		c.gridx++;
		parentPanel.add(getLeftPanel(), c);
		bottomPanel.add(getCenterComponent(), BorderLayout.CENTER);
		return bottomPanel;
	}

	/**
	 * Also saves the chart's divider and range settings through chartPanel, then flushes all keys
	 * in one go.
	 */
	@Override
	public void saveState() {
		chartPanel.saveSettings();
		getProject().getDatabase().putInt(SORT_CRITERIA_KEY, sortComparator.getSortColumn());
		getProject().getDatabase().putBoolean(SORT_ORDER_KEY, sortComparator.isAscending());
		getProject().getDatabase().putInt(FILTER_INDEX_KEY, referrerFilter.GetSelectedIndex());
		getProject().getDatabase().flush();
	}

	/**
	 * Clears any search text, then restores the sort and rank filter with defaults of rank column,
	 * descending and show all.
	 */
	@Override
	public void restoreState() {
		chartPanel.restoreSettings();
		if (searchComponent != null) {
			searchComponent.SetFilterText("");
		}
		int sortCol = getProject().getDatabase().getInt(SORT_CRITERIA_KEY, 1);
		boolean asc = getProject().getDatabase().getBoolean(SORT_ORDER_KEY, false);
		int filter = getProject().getDatabase().getInt(FILTER_INDEX_KEY, -100);
		referrerFilter.SetSelectedIndex(filter);
		sortComparator.setSortColumn(sortCol);
		sortComparator.setAscending(asc);
		if (referrerPanel != null) {
			// Brings the popup's check marks in line with the restored sort, since the comparator
			// was set directly and not through the menu.
			referrerPanel.popupHandler.selectSortItem(sortComparator.getSortColumn(), sortComparator.isAscending());
		}
	}

	/**
	 * A full refresh or the first event replaces the pending event; otherwise the change types are
	 * combined. For example, a pending links change followed by a category change leaves both
	 * flags set for refreshPending.
	 */
	@Override
	public void mergePendingEvent(DataListener event) {
		if (pendingEvent == null || event.hasChange(DatabaseChangeInfo.kFullRefresh)) {
			pendingEvent = new DatabaseChangeInfo(event.getChangeType());
		} else {
			pendingEvent.addChange(event.getChangeType());
		}
	}

	/**
	 * Applies the merged pending event. A full refresh drops the cached referrer ID lists and
	 * reloads the target panel, which the chained panels follow. Cleared link dates reload the
	 * notes; when they are the only change, the method returns there without queuing a refresh.
	 */
	@Override
	public void refreshPending() {
		// With no pending event, ensureSynced marks every cached result set out of sync.
		ensureSynced(pendingEvent);
		referrerPanel.onProjectChanged(pendingEvent);
		boolean refreshAll = false;
		Vector actions = new RefreshVector();
		if (pendingEvent != null) {
			refreshAll = pendingEvent.hasChange(DatabaseChangeInfo.kFullRefresh);
			if (refreshAll) {
				filteredReferrerIds = null;
				excludedReferrerIds = null;
				actions.add(targetPanel);
			} else if (pendingEvent.hasChange(DatabaseChangeInfo.kLinkDatesCleared)) {
				ArrayList projectNotes = ((Project) getProject()).getProjectNotes();
				chartPanel.setNotes(projectNotes);
				chartPanel.updateNotesVisibility();
				if (pendingEvent.getChangeType() == DatabaseChangeInfo.kLinkDatesCleared) {
					pendingEvent = null;
					return;
				}
			}
		}
		// When the target panel is not initialised it is always queued, because later steps need
		// its tree.
		if (!refreshAll) {
			boolean updateTargets = false;
			if (!targetPanel.isInitialized()) {
				actions.add(targetPanel);
			} else {
				if (pendingEvent != null && pendingEvent.hasChange(DatabaseChangeInfo.kTargetsChanged)) {
					actions.add(targetPanel);
				} else {
					updateTargets = true;
				}
			}
			// The referrer panel is queued only once initialised and only when links, link dates,
			// referrers or categories changed.
			if (referrerPanel.isInitialized()
					&& pendingEvent != null
					&& (pendingEvent.hasChange(DatabaseChangeInfo.kLinksChanged)
							|| pendingEvent.hasChange(DatabaseChangeInfo.kLinkDatesChanged)
							|| pendingEvent.hasChange(DatabaseChangeInfo.kReferrersChanged)
							|| pendingEvent.hasChange(DatabaseChangeInfo.kCategoriesChanged))) {
				actions.add(referrerPanel);
			}
			// When targets were not flagged as changed, the tree is compared with the project's
			// target URLs and fires its own change only if they differ.
			if (updateTargets) {
				DomainParser[] domainArray = ((Project) getProject()).getTargetUrls();
				if (targetPanel.needsUpdate(domainArray)) {
					targetPanel.setUpdating(false);
					targetPanel.applyDomainParsers(domainArray);
					targetPanel.setUpdating(true);
					targetPanel.fireChanged();
				}
			}
		}
		if (pendingEvent != null) {
			pendingEvent = null;
		}
		addActions(actions);
	}

	/**
	 * Marks caches stale according to the change flags. A null event or a full, links, link-date
	 * or referrer change unsyncs targets, referrers and link counts; a null event, a category
	 * change or a full refresh unsyncs categories. A category change alone touches only
	 * referrerCategories.
	 */
	private void ensureSynced(DataListener event) {
		if (event == null || event.hasChange(DatabaseChangeInfo.kFullRefresh)
				|| event.hasChange(DatabaseChangeInfo.kLinksChanged)
				|| event.hasChange(DatabaseChangeInfo.kLinkDatesChanged)
				|| event.hasChange(DatabaseChangeInfo.kReferrersChanged)) {
			ProjectStorage storage = (ProjectStorage) getProject().getDatabase();
			storage.setTargetsInSync(false);
			storage.setReferrerInSync(false);
			if (linksCountResultSet != null) {
				linksCountResultSet.SetInSync(false);
			}
		}
		if ((event == null || event.hasChange(DatabaseChangeInfo.kCategoriesChanged) || event
				.hasChange(DatabaseChangeInfo.kFullRefresh))
				&& referrerCategories != null) {
			referrerCategories.SetInSync(false);
		}
	}

	@Override
	public String getTitle() {
		return Message.Arg(Application.getBundle(), "ref.cat.chart");
	}

	/**
	 * A null event falls back to pendingEvent for syncing only; which panels are queued is still
	 * decided from the null event. Cleared link dates reload the notes and return at once, even
	 * when other changes come with them.
	 */
	@Override
	public void onDataChanged(DataListener event) {
		Vector actions = new RefreshVector();
		boolean refreshAll = false;
		DataListener effectiveEvent = event != null ? event : pendingEvent;
		ensureSynced(effectiveEvent);
		referrerPanel.onProjectChanged(effectiveEvent);
		if (event != null) {
			refreshAll = event.hasChange(DatabaseChangeInfo.kFullRefresh);
			if (refreshAll) {
				filteredReferrerIds = null;
				excludedReferrerIds = null;
				actions.add(targetPanel);
			} else if (event.hasChange(DatabaseChangeInfo.kLinkDatesCleared)) {
				ArrayList projectNotes = ((Project) getProject()).getProjectNotes();
				chartPanel.setNotes(projectNotes);
				chartPanel.updateNotesVisibility();
				return;
			}
		}
		if (!refreshAll) {
			boolean updateTargets = false;
			boolean updateReferrers = false;
			if (event != null && event.hasChange(DatabaseChangeInfo.kTargetsChanged)) {
				actions.add(targetPanel);
			} else {
				updateTargets = true;
			}
			if (event != null
					&& (event.hasChange(DatabaseChangeInfo.kLinksChanged) || 
						event.hasChange(DatabaseChangeInfo.kLinkDatesChanged) || 
						event.hasChange(DatabaseChangeInfo.kReferrersChanged) || 
						event.hasChange(DatabaseChangeInfo.kCategoriesChanged))) {
				actions.add(referrerPanel);
			} else {
				updateReferrers = true;
			}
			// A changed target list reapplies the parsers quietly and queues the referrer panel in
			// place of firing from the target tree.
			if (updateTargets) {
				DomainParser[] domainArray = ((Project) getProject()).getTargetUrls();
				if (targetPanel.needsUpdate(domainArray)) {
					targetPanel.setUpdating(false);
					targetPanel.applyDomainParsers(domainArray);
					targetPanel.setUpdating(true);
					actions.add(referrerPanel);
				}
			}
			// Any event without referrer-related changes still re-checks the referrer tree against
			// the project's referrer URLs.
			if (updateReferrers) {
				DomainParser[] domainArray = ((Project) getProject()).getReferrerUrls();
				if (referrerPanel.needsUpdate(domainArray)) {
					referrerPanel.setUpdating(false);
					referrerPanel.applyDomainParsers(domainArray);
					referrerPanel.setUpdating(true);
				}
			}
			// The target tree repaint is deferred to the event thread, and the chart is queued to
			// redraw.
			if (event != null && event.hasChange(DatabaseChangeInfo.kSearchEnginesChanged)) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						targetPanel.getTree().repaint();
					}
				});
				actions.add(chartPanel);
			}
			// The contains check keeps the referrer panel from being queued twice in one batch.
			if (event != null && event.hasChange(DatabaseChangeInfo.kTargetsChangedDates) && !actions.contains(referrerPanel)) {
				actions.add(referrerPanel);
			}
		}
		addActions(actions);
	}

	/**
	 * Does nothing until the referrer tree has been built once; otherwise it rebuilds the tree and
	 * fires a change so the chart picks up the new ID list.
	 */
	private void refreshReferrerFilter() {
		if (!referrerPanel.isInitialized()) {
			return;
		}
		referrerPanel.scheduleRebuild(true);
	}

	/**
	 * Swaps the search field and the title label in the referrer header; applying criteria
	 * rebuilds the tree so that rebuildTree filters domains by the search text.
	 */
	class SearchComponent extends FindByStringPanel {

		public SearchComponent(ResourceBundle bundle) {
			super(bundle);
		}

		@Override
		public void RemoveSearchPanel() {
			searchHolderPanel.remove(searchComponent);
			searchHolderPanel.add(titleLabel, BorderLayout.CENTER);
			searchHolderPanel.revalidate();
			searchHolderPanel.repaint();
		}

		@Override
		public void ShowSearchPanel() {
			searchHolderPanel.remove(titleLabel);
			searchHolderPanel.add(searchComponent, BorderLayout.CENTER);
			searchHolderPanel.revalidate();
			searchHolderPanel.repaint();
		}

		@Override
		public void SelectItem() {
		}

		@Override
		public void SetSelectionByCriteria() {
			refreshReferrerFilter();
		}

	}

	/**
	 * Popup for the referrer tree and the sort button, with four sort entries, expand and collapse
	 * all, and a contact-details entry.
	 */
	class PopupMenuHandler extends MouseAdapter {

		private JPopupMenu popupMenu;

		private JCheckBoxMenuItem[] sortItems;

		private JMenuItem[] expandCollapseItems;

		private JMenuItem[] detailItems;

		public PopupMenuHandler() {
			popupMenu = new JPopupMenu();
			// Entries 0 and 1 sort by URL and entries 2 and 3 by rank, ascending first;
			// selectSortItem relies on this order.
			sortItems = new JCheckBoxMenuItem[4];
			sortItems[0] = new JCheckBoxMenuItem(Message.Arg(Application.getBundle(), "sort.url.asc"));
			sortItems[0].addActionListener(new SortMenuItemListener(0, true, sortItems[0]));
			sortItems[1] = new JCheckBoxMenuItem(Message.Arg(Application.getBundle(), "sort.url.desc"));
			sortItems[1].addActionListener(new SortMenuItemListener(0, false, sortItems[1]));
			sortItems[2] = new JCheckBoxMenuItem(Message.Arg(Application.getBundle(), "sort.rank.asc"));
			sortItems[2].addActionListener(new SortMenuItemListener(1, true, sortItems[2]));
			sortItems[3] = new JCheckBoxMenuItem(Message.Arg(Application.getBundle(), "sort.rank.desc"));
			sortItems[3].addActionListener(new SortMenuItemListener(1, false, sortItems[3]));
			for (int i = 0; i < sortItems.length; i++) {
				popupMenu.add(sortItems[i]);
			}
			expandCollapseItems = new JMenuItem[2];
			expandCollapseItems[0] = new JMenuItem(Message.Arg(Application.getBundle(), "expand.all"));
			expandCollapseItems[1] = new JMenuItem(Message.Arg(Application.getBundle(), "collapse.all"));
			expandCollapseItems[0].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					referrerPanel.expandAll();
				}
			});
			expandCollapseItems[1].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					referrerPanel.collapseAll();
				}
			});
			popupMenu.addSeparator();
			for (int i = 0; i < expandCollapseItems.length; i++) {
				popupMenu.add(expandCollapseItems[i]);
			}
			detailItems = new JMenuItem[2];
			detailItems[0] = new JMenuItem(Message.Arg(Application.getBundle(), "view.contact.details"), new ImageIcon(
					ClassLoader.getSystemResource("com/evdevel/ui/images/show-contact16.png")));
			detailItems[0].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					referrerPanel.showContactDetails();
				}
			});
			popupMenu.addSeparator();
			popupMenu.add(detailItems[0]);
		}

		/**
		 * Maps a column and direction to one checked entry. For example, column 1 descending gives
		 * item 3; an unknown column checks item 0.
		 */
		public void selectSortItem(int column, boolean ascending) {
			int item = 0;
			switch (column) {
				case 0:
					item = ascending ? 0 : 1;
					break;
				case 1:
					item = ascending ? 2 : 3;
					break;
				default:
					break;
			}
			for (int i = 0; i < sortItems.length; i++) {
				if (i == item) {
					sortItems[i].setSelected(true);
				} else {
					sortItems[i].setSelected(false);
				}
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			showPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}

		/**
		 * For the tree, only the platform's popup trigger opens the menu; a right-click first
		 * moves a single selection onto the clicked row.
		 */
		private void showPopup(MouseEvent e) {
			if (e.getSource() instanceof JTree) {
				if (!e.isPopupTrigger()) {
					return;
				}
			}
			referrerPanel.selectRowOnPopup(e);
			JComponent c = (JComponent) e.getSource();
			popupMenu.show(c, e.getPoint().x, e.getPoint().y);
		}

		class SortMenuItemListener implements ActionListener {

			private int sortField;

			private boolean ascending;

			private JCheckBoxMenuItem menuItem;

			public SortMenuItemListener(int sortField, boolean ascending, JCheckBoxMenuItem menuItem) {
				super();
				this.sortField = sortField;
				this.ascending = ascending;
				this.menuItem = menuItem;
			}

			/**
			 * Applies the sort, then checks this entry and unchecks the other three so the entries
			 * behave like radio buttons.
			 */
			public void actionPerformed(ActionEvent e) {
				applySort(sortField, ascending);
				menuItem.setSelected(true);
				for (int i = 0; i < sortItems.length; i++) {
					if (menuItem == sortItems[i]) {
						continue;
					}
					sortItems[i].setSelected(false);
				}
			}

		}

		/**
		 * Rebuilds with fireChange false, so the tree is re-sorted without notifying the chart,
		 * whose data does not depend on order.
		 */
		private void applySort(int column, boolean ascending) {
			sortComparator.setSortColumn(column);
			sortComparator.setAscending(ascending);
			referrerPanel.scheduleRebuild(false);
		}
	}

	class SelectAllAction extends AbstractAction {

		ReferrerInputPanel mSI;

		public SelectAllAction(ReferrerInputPanel si) {
			super();
			putValue(AbstractAction.SMALL_ICON, IconSet.SELECT_ALL_ICON);
			putValue(AbstractAction.SHORT_DESCRIPTION, Message.Arg(Application.getBundle(), "select.all"));
			mSI = si;
		}

		public void actionPerformed(ActionEvent e) {
			mSI.getTree().getSelectionModel().clearSelection();
		}
	}

	/**
	 * Range panel bound to this report's database keys; it stores the chosen value and time ranges
	 * and reloads them on demand.
	 */
	class ChartTargetInputPanel extends RangeComboPanel {
		private static final String TITLE = "Backlinks Evolution target InputPanel";
		
		public ChartTargetInputPanel(Chart chart) {
			super(ReferrerCategoriesChart.this, chart);
		}
		
		/**
		 * Pushes the referrer selection to the project before queuing this panel for refresh.
		 */
		public void refreshView() {
			referrerPanel.applySelection(null);
			Vector actions = new RefreshVector();
			actions.add(this);
			ReferrerCategoriesChart.this.addActions(actions);
		}
		
		/**
		 * Keeps the custom value bounds under their own keys, separate from the value range
		 * written by refreshData.
		 */
		@Override
		protected void onRangeChanged() {
			ProjectSettings2 db = ReferrerCategoriesChart.this.getProject().getDatabase();
			db.putDouble(chartPanel.getValueRangeMaxCustomKey(), getMaxValue());
			db.putDouble(chartPanel.getValueRangeMinCustomKey(), getMinValue());
			db.flush();
		}

		/**
		 * Time range keys are written twice: first as Julian days, then overwritten according to
		 * the index. For index 6 they stay Julian days; for any other index the start becomes
		 * getStartOffset and the end becomes 0.
		 */
		@Override
		public void refreshData() {
			ProjectSettings2 db = ReferrerCategoriesChart.this.getProject().getDatabase();
			db.putDouble(chartPanel.getValueRangeStartKey(), getMinValue());
			db.putDouble(chartPanel.getValueRangeEndKey(), getMaxValue());
			db.putInt(chartPanel.getTimeRangeStartKey(), getRangeStart().GetJulianDay());
			db.putInt(chartPanel.getTimeRangeEndKey(), getRangeEnd().GetJulianDay());
			int timeRangeIndex = getCurrentPosition(); 
			ReferrerCategoriesChart.this.getProject().getDatabase().putInt(chartPanel.getLastTimeRangeIndexKey(), timeRangeIndex);
			// index 6 is the custom time range
			if (timeRangeIndex == 6) {	
				ReferrerCategoriesChart.this.getProject().getDatabase().putInt(chartPanel.getTimeRangeStartKey(), getRangeStart().GetJulianDay());
				ReferrerCategoriesChart.this.getProject().getDatabase().putInt(chartPanel.getTimeRangeEndKey(), getRangeEnd().GetJulianDay());
			} else {
				ReferrerCategoriesChart.this.getProject().getDatabase().putInt(chartPanel.getTimeRangeStartKey(), getStartOffset());
				ReferrerCategoriesChart.this.getProject().getDatabase().putInt(chartPanel.getTimeRangeEndKey(), 0);
			}
			db.flush();
		}

		/**
		 * Reads the value range and time range keys back, with 0 used for any key that was never
		 * written.
		 */
		@Override
		public void reloadContent() {
			ProjectSettings2 db = ReferrerCategoriesChart.this.getProject().getDatabase();
			setRange(db.getInt(chartPanel.getValueRangeStartKey(), 0), db.getInt(chartPanel.getValueRangeEndKey(), 0));
			updateDays(db.getInt(chartPanel.getTimeRangeStartKey(), 0), db.getInt(chartPanel.getTimeRangeEndKey(), 0),
					true, false);
		}

		@Override
		public String getDisplayName() {
			return null;
		}

		@Override
		public String getDescription() {
			return TITLE;
		}

		@Override
		public void refresh() {
		}

		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		@Override
		public int getCount() {
			return -1;
		}

		@Override
		public int getStatus() {
			return 1;
		}
		
		@Override
		public int getPeriodType() {
			return ReferrerCategoriesChart.this.getProject().getDatabase().getInt(chartPanel.getLastTimeRangeIndexKey(), 0);
		}

		@Override
		public void reset() {
		}

	}

	/**
	 * Domain nodes show their rank beside the name in black; URL nodes show "/" plus their path in
	 * the URL's own colours; any other node falls back to a plain label.
	 */
	class ReferrerTreeCellRenderer implements TreeCellRenderer {
		private JLabel label;

		private TreeSimpleRender simpleRender;

		public ReferrerTreeCellRenderer() {
			label = new JLabel();
			simpleRender = new TreeSimpleRender();
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			if (!(value instanceof InputTreeNode)) {
				label.setText(value.toString());
				return label;
			}
			InputTreeNode node = (InputTreeNode) value;
			if (node.GetContent() instanceof ReferrerDomain) {
				ReferrerDomain dom = (ReferrerDomain) node.GetContent();
				simpleRender.Setup(dom.toString(), Color.black, dom.GetRank(), Application.GetColorForPR(dom.GetRank()),
						selected, true);
				return simpleRender;
			}
			if (node.GetContent() instanceof ReferrerURLInfo) {
				ReferrerURLInfo uri = (ReferrerURLInfo) node.GetContent();

				String urlPath = uri.GetURLPath();
				// An empty path or a bare separator is shown as the index-page label, giving "/"
				// followed by that label.
				if (urlPath.length() == 0 || urlPath.equals(SEPARATOR)) {
					urlPath = indexPageLabel;
				}
				simpleRender.Setup(SEPARATOR + urlPath, uri.GetForegroundColor(), uri.GetRank(), uri.GetRankColor(),
						selected, true);
				return simpleRender;
			}
			label.setText(node.GetContent().toString());
			return label;
		}
	}

	/**
	 * Chart output panel that turns link counts into one time series per referrer category and
	 * stores its layout and range settings under fixed keys.
	 */
	class ReferrerChart extends ALMChart implements InputChangeListener {

		/**
		 * A value of -1 leaves the bound open in isDayInRange; only getStartDay and getEndDay
		 * update these fields.
		 */
		private JulianDay startDay = new JulianDay(-1);

		private JulianDay endDay = new JulianDay(-1);

		private int lastValueRangeIndex;

		public ReferrerChart(ToolPanelBase owner) {
			super(owner, true, "backlinks");
			numericAxis = true;
		}

		/**
		 * Stores the range panel's state first, then each divider position only when it is
		 * positive, so a collapsed layout never overwrites a good value.
		 */
		public void saveSettings() {
			timeRangePanel.refreshData();
			if (splitPane.getDividerLocation() > 0) {
				getProject().getDatabase().putInt(DIVIDER_LOCATION_KEY, splitPane.getDividerLocation());
			}
			int div = getDividerPosition();
			if (div > 0) {
				getProject().getDatabase().putInt(LEGEND_DIV_KEY, div);
			}
			getProject().getDatabase().flush();
		}

		/**
		 * Without a stored legend divider the default is 70 percent of the frame height less 100;
		 * for a 900-pixel frame that gives (900 - 100) * 0.7 = 560.
		 */
		public void restoreSettings() {
			dividerLocation = getProject().getDatabase().getInt(DIVIDER_LOCATION_KEY, 0);
			if (dividerLocation > 0) {
				splitPane.setDividerLocation(dividerLocation);
			} else {
				splitPane.setDividerLocation(defaultDividerRatio);
			}
			int defaultDiv = (int) ((getProject().getFrame().getHeight() - 100) * .7);
			int div = getProject().getDatabase().getInt(LEGEND_DIV_KEY, defaultDiv);
			lastValueRangeIndex = getProject().getDatabase().getInt(getLastValueRangeIndexKey(), 0);
			timeRangePanel.reloadContent();
			setDividerPosition(div);
		}

		/**
		 * Restarts palette use at entry 0, styles each series in map order while skipping hidden
		 * ones, and logs and stops if the map changes during the loop.
		 */
		public void refreshSeries(boolean sortKeys) {
			if (getSeriesMap() == null) {
				return;
			}
			int alpha = getProject().getDatabase().getInt(TimeRangeDialog.kAlphaChannel,
					TimeRangeDialog.kDefaultAlphaChannel);
			int index = 0;
			seriesCounter = 0;
			try {
				for (Iterator iter = getSeriesMap().values().iterator(); iter.hasNext();) {
					TimeSeries series = (TimeSeries) iter.next();
					if (isDataEnabled() && !isSeriesVisible(series.getKey().toString())) {
						continue;
					}
					applySeriesStyle(series, index++, alpha);
				}
			} catch (ConcurrentModificationException e) {
				AbstractApplication.logMessage(Level.INFO, Message.Arg(appBundle, "unknown.exception") + e);
			}
			if (sortKeys) {
				sortLegendKeys();
			}
		}

		/**
		 * Sorts a copy of the hidden series keys alphabetically and rebuilds the legend rows from
		 * it; with no hidden series the legend gets an empty list.
		 */
		private void sortLegendKeys() {
			ArrayList keys;
			if (getHiddenSeries() == null) {
				keys = new ArrayList();
			} else {
				keys = new ArrayList(getHiddenSeries());
			}
			Collections.sort(keys);
			updateLegendRows(keys);
		}

		public boolean isSeriesVisible(String key) {
			return true;
		}

		public boolean acceptsSeries(TimeSeries series, String key) {
			return true;
		}

		/**
		 * Empty series get no style and styles already cached are reused. Otherwise the series'
		 * own colour is used unless it is null or opaque black, in which case the next palette
		 * colour is used. The first SeriesStyle argument is the key's position in the hidden
		 * series list modulo 10, so position 12 gives 2.
		 */
		public SeriesStyle createSeriesStyle(TimeSeries series) {
			if (series.getItemCount() == 0) {
				return null;
			}
			String key = series.getKey().toString();
			SeriesStyle info = getSeriesInfo(key);
			if (info != null) {
				return info;
			}
			Color color = null;
			if (series instanceof ColoredTimeSeries) {
				color = ((ColoredTimeSeries) series).GetColor();
			}

			if (color == null || color.equals(new Color(0, false))) {
				color = paletteColor(seriesCounter);
			}
			seriesCounter++;
			int index = 0;
			for (Iterator iit = getHiddenSeries().iterator(); iit.hasNext();) {
				if (((String) iit.next()).equals(key)) {
					break;
				}
				index++;
			}
			info = new SeriesStyle(index % 10, color, null);
			setSeriesInfo(key, info);
			return info;
		}

		/**
		 * The modulo wraps the index, so an index equal to the palette length returns the first
		 * colour.
		 */
		public Color paletteColor(int index) {
			return CHART_COLORS[index % CHART_COLORS.length];
		}

		/**
		 * Pushes the current referrer selection to the project and queues the chart to redraw.
		 */
		public void refreshAfterSelection() {
			referrerPanel.applySelection(null);
			ReferrerCategoriesChart.this.addAction(this);
		}

		@Override
		public String getDisplayName() {
			return null;
		}

		@Override
		public String getDescription() {
			return "ReferrerCategoriesChartOutputPanel";
		}

		/**
		 * While the referrer tree is updating, the previous list is kept; otherwise the chart
		 * takes the tree's list object itself, not a copy.
		 */
		private void loadSelectedReferrerIds(DelegatingDatabase db) throws SQLite.Exception {
			if (referrerPanel.isUpdating()) {
				return;
			}
			filteredReferrerIds = selectedReferrerIds;
			referrerPanel.notifyLoaded();
		}
		
		/**
		 * Rebuilds the series map from scratch. When the target tree has input, only those target
		 * domains are summed; otherwise every target domain is. After the map is set, zoom and
		 * legend refresh are deferred to the event thread.
		 */
		@Override
		public synchronized void refresh() {
			if (!isInitialized()) {
				showChart();
			}
			HashMap colorsTable = new HashMap();
			setNotes(getProject().readProjectNotes(this));
			InputData targetData = targetPanel.getInputData();
			Set targetDomainNames = targetData == null ? null : targetData.getValues();
			Object[] targetArray = targetDomainNames == null? null : targetDomainNames.toArray();
			targetDomainResultSet = getProject().getStorage().refreshTargetDomains(this);
			targetUrlResultSet = (getProject().getDatabase()).refreshTargetUrls(this);
			Object[] targetDomains = targetDomainResultSet.GetValues().toArray();
			currentDayItems = new ArrayList();
			int latestDayValue = -1;
			Vector days = referrerPanel.getSelectedDays();
			linksCountResultSet.SetFilteredReferrerIDs(filteredReferrerIds);
			Object[] daysArray = days == null ? null : days.toArray();
			DataRangeFilter dateRange;
			if (daysArray != null && daysArray.length > 0) {
				// Walks the selected days from the last index back to 0, so index 0 is handled
				// last and supplies latestDayValue. Days missing from the link count result set
				// are skipped and never join currentDayItems.
				for (int i = daysArray.length - 1; i >= 0; i--) {
					dateRange = ((DataRangeFilter) daysArray[i]);
					if (!linksCountResultSet.ContainsDay(dateRange.dayInfo.mDay)) {
						continue;
					}
					if (i == 0) {
						latestDayValue = dateRange.getDay().GetJulianDay();
					}
					// An entry whose startsNewSeries is false clears currentDayItems, so its
					// lookups see none of the days gathered before it.
					if (!dateRange.startsNewSeries) {
						currentDayItems = new ArrayList();
					}
					if (isDayInRange(dateRange.getDay())) {
						if (targetArray != null) {
							for (int index = 0; index < targetArray.length; index++) {
								String targetDomainName = (String) targetArray[index];
								addDayValues(targetData, targetDomainResultSet.GetValueByDomainName(targetDomainName), dateRange, colorsTable);
							}
						} else {
							for (int index = 0; index < targetDomains.length; index++) {
								addDayValues(null, (TargetDomain) targetDomains[index], dateRange, colorsTable);
							}
						}
					}
					currentDayItems.add(dateRange);
				}
			}
			setSeriesMap(colorsTable);
			setCurrentDay(latestDayValue);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					zoomDomain(timeRangePanel.getMinValue(), timeRangePanel.getMaxValue());
					refreshLegend();
				}
			});
		}

		/**
		 * A bound of 0 or less counts as open. With start 100 and end -1, day 90 is out and day
		 * 150 is in.
		 */
		private boolean isDayInRange(JulianDay day) {
			return !(startDay.GetJulianDay() > 0 && startDay.GetJulianDay() > day.GetJulianDay() || endDay
					.GetJulianDay() > 0
					&& day.GetJulianDay() > endDay.GetJulianDay());
		}

		/**
		 * Adds one day's link counts for a target domain into per-category series keyed by
		 * category name. Counts for the same category and day are summed: referrers with 3 and 4
		 * links give 3 first, then an update to 7.
		 */
		private void addDayValues(InputData filterData, TargetDomain targetDomain, DataRangeFilter dateRange, HashMap colorsTable) {
			if (referrerCategories == null) {
				return;
			}
			if (targetDomain == null) {
				return;
			}
			if (dateRange == null) {
				return;
			}
			if (!linksCountResultSet.ContainsDay(dateRange.dayInfo.mDay)) {
				return;
			}
			Collection targetDomainUrlIDs = targetUrlResultSet.GetURLIDsByDomainID(targetDomain.GetID());
			ReferrerCategory cat = null;
			Integer count;
			ColoredTimeSeries currentSerie;
			HashSet selReferrers = new HashSet();
			if (filteredReferrerIds != null) {
				selReferrers.addAll(filteredReferrerIds);
			}
			// Referrer IDs are collected once for all URLs of the domain, and each URL is then
			// tried against each of them.
			Set referrerIDs = linksCountResultSet.GetReferrerIDs(targetDomainUrlIDs);
			for (Iterator it = targetDomainUrlIDs.iterator(); it.hasNext();) {
				Integer targetUrlID = (Integer) it.next();
				for (Iterator rit = referrerIDs.iterator(); rit.hasNext();) {
					Integer referrerID = (Integer) rit.next();
					if (!selReferrers.contains(referrerID)) {
						continue;
					}
					count = linksCountResultSet.GetLinksCount(dateRange, targetUrlID, referrerID, currentDayItems);
					if (count == null) {
						continue;
					}
					// A referrer without a mapped category falls back to the default category.
					Integer catID = (Integer) referrerPanel.referrerCategoryMap.get(referrerID);
					if (catID == null) {
						catID = ReferrerCategory.GetDefaultCategory().GetId();
					}
					cat = referrerCategories.GetReferrerCategory(catID);
					if (!colorsTable.containsKey(cat.GetName())) {
						currentSerie = new ColoredTimeSeries(cat.GetName(), Day.class, cat.GetColor());
						colorsTable.put(cat.GetName(), currentSerie);
					} else {
						currentSerie = (ColoredTimeSeries) colorsTable.get(cat.GetName());
						if (currentSerie == null) {
							currentSerie = new ColoredTimeSeries(cat.GetName(), Day.class, cat.GetColor());
							colorsTable.put(cat.GetName(), currentSerie);
						}
					}
					Day dateRow = new Day(dateRange.getDay().GetGregorianDate());
					TimeSeriesDataItem saveItem = currentSerie.getDataItem(dateRow);
					if (saveItem != null) {
						currentSerie.update(dateRow, Integer.valueOf(saveItem.getValue().intValue() + count.intValue()));
						continue;
					}
					currentSerie.add(dateRow, count);
				}
			}
		}

		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		/**
		 * When both range ends are Julian day 0, the end is treated as open (-1); otherwise it
		 * comes from the range panel.
		 */
		@Override
		public JulianDay getEndDay() {
			endDay = (timeRangePanel.getRangeStart().GetJulianDay() == 0 && timeRangePanel.getRangeEnd().GetJulianDay() == 0) ? new JulianDay(-1)
					: timeRangePanel.getEndDay();
			return endDay;
		}

		/**
		 * Uses the same test as getEndDay, so both bounds are open together or set together.
		 */
		@Override
		public JulianDay getStartDay() {
			startDay = timeRangePanel.getRangeStart().GetJulianDay() == 0 && timeRangePanel.getRangeEnd().GetJulianDay() == 0 ? new JulianDay(-1)
					: timeRangePanel.getRangeStart();
			return startDay;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public int getStatus() {
			return 0;
		}

		/**
		 * Fixed database keys for this chart; ReferrerInputPanel forwards to them and the range
		 * panel reads and writes through them.
		 */
		public String getValueRangeMaxCustomKey() {
			return "ReferrerCategoriesChart.ValueRangeMaxCustom";
		}

		public String getValueRangeMinCustomKey() {
			return "ReferrerCategoriesChart.ValueRangeMinCustom";
		}

		public String getValueRangeStartKey() {
			return "ReferrerCategoriesChart.ValueRangeStart";
		}

		public String getValueRangeEndKey() {
			return "ReferrerCategoriesChart.ValueRangeEnd";
		}

		public String getTimeRangeStartKey() {
			return "ReferrerCategoriesChart.TimeRangeStart";
		}

		public String getTimeRangeEndKey() {
			return "ReferrerCategoriesChart.TimeRangeEnd";
		}

		public String getTimeRangeCustomStartKey() {
			return "ReferrerCategoriesChart.TimeRangeCustomStart";
		}

		public String getTimeRangeCustomEndKey() {
			return "ReferrerCategoriesChart.TimeRangeCustomEnd";
		}

		public String getLastTimeRangeIndexKey() {
			return "ReferrerCategoriesChart.LastSelectedTimeRangeIndex";
		}

		public String getLastValueRangeIndexKey() {
			return "ReferrerCategoriesChart.LastSelectedValueRangeIndex";
		}

		public int getLastValueRangeIndex() {
			return lastValueRangeIndex;
		}

		/**
		 * Failures while loading the selected IDs are logged, and the chart keeps its previous
		 * filteredReferrerIds.
		 */
		@Override
		public void reset() {
			try {
				loadSelectedReferrerIds(this);
			} catch (SQLite.Exception e) {
				AbstractApplication.logMessage(Level.INFO, chartNameHolder.getDescription()
						+ " failed to retrieve selected referrer IDs for the current date", e);
			}
		}

		/**
		 * Applies the new input to the project's referrer selection, then applies the tree
		 * selection again and queues a redraw.
		 */
		public void onInputChanged(InputChangedEvent event) {
			referrerPanel.applySelection(event.GetInput());
			refreshAfterSelection();
		}
		
		@Override
		protected boolean isExportable() {
			return targetDomainResultSet != null;
		}

	}

	/**
	 * Groups a referrer domain with its URLs. Equality and hashing use only the domain ID, so two
	 * groups for the same domain are equal whatever URLs they hold.
	 */
	class ReferrerDomainGroup {
		public ReferrerDomain domain;

		public ArrayList urlInfos;

		ReferrerDomainGroup(ReferrerDomain domain) {
			this.domain = domain;
			this.urlInfos = new ArrayList();
		}

		/**
		 * Resets the URL's text colour to black and derives its rank colour; rebuildTree may later
		 * replace the text colour with a category colour.
		 */
		public void addUrlInfo(ReferrerURLInfo uri) {
			uri.SetForegroundColor(Color.BLACK);
			uri.SetRankColor(Application.GetColorForPR(uri.GetRank()));
			urlInfos.add(uri);
		}

		@Override
		public String toString() {
			return domain.toString();
		}

		@Override
		public int hashCode() {
			return domain.GetID().hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (o instanceof ReferrerDomainGroup) {
				return domain.GetID().equals(((ReferrerDomainGroup) o).domain.GetID());
			}
			return false;
		}
	}

	/**
	 * Referrer tree for this report. refresh loads categories and groups the referrers found for
	 * the excluded-ID map; rebuildTree filters and sorts them into the tree; reset loads IDs and
	 * days and refreshes link counts.
	 */
	class ReferrerInputPanel extends AbstractUITreeInputPanel implements InputListener, ReportInputChangeListener, TimeRangeHost {

		/**
		 * Keyed by gathered referrer ID; URLs that share that ID are added to the same group.
		 */
		private Hashtable domainGroups;

		/**
		 * Maps each referrer ID to its category ID after the default-category fallback;
		 * addDayValues reads it to choose a series.
		 */
		private Hashtable referrerCategoryMap;

		/**
		 * True until selectDaysFromFilters succeeds; set again by report input changes and by full
		 * or link-date refreshes.
		 */
		private boolean needsDateRecalc = true;

		private JulianDay firstDay = new JulianDay(-1);

		private JulianDay lastDay = new JulianDay(-1);

		/**
		 * DataRangeFilter entries for the chosen range, handed to the link count refresh and to
		 * ReferrerChart.refresh.
		 */
		private Vector selectedDays = new Vector();

		private PopupMenuHandler popupHandler;
		
		private static final String TITLE = "Referrer Categories Evolution referrer InputPanel";

		/**
		 * The double-click listener attaches itself to the tree in its constructor.
		 */
		public ReferrerInputPanel(ToolPanelBase owner) {
			super(owner, 1);
			new TreeDoubleClickListener(getTree());
			popupHandler = new PopupMenuHandler();

			getTree().addMouseListener(popupHandler);
			popupHandler.selectSortItem(sortComparator.getSortColumn(), sortComparator.isAscending());
			setEmptyMessage(Message.Arg(Application.getBundle(), "referrer.not.available"));
		}

		public void reloadTree() {
			clearModel();
			rebuildNodes();
		}

		/**
		 * Case-insensitive substring match on the domain name. Only the first match in Hashtable
		 * order is selected, and the change fires once.
		 */
		public void selectReferrerMatching(String text) {
			if (domainGroups == null) {
				return;
			}
			String lowerText = text.toLowerCase();
			for (Iterator iter = domainGroups.values().iterator(); iter.hasNext();) {
				ReferrerDomainGroup group = (ReferrerDomainGroup) iter.next();
				if (group == null || group.domain == null) {
					continue;
				}
				String lowerGrp = group.toString().toLowerCase();
				if (lowerGrp.indexOf(lowerText) == -1) {
					continue;
				}
				setUpdating(false);
				clearSelection();
				selectNode(group.toString(), null);
				setUpdating(true);
				fireChanged();
				break;
			}
		}

		/**
		 * Copies each selected path into the project's referrer URL slots. A depth-3 path
		 * root/domain/url sets both URL and domain; a depth-2 path sets the domain with a null
		 * URL; a root-only path leaves its slot unset. No selection clears the list.
		 */
		@Override
		public void applySelection(InputData filterData) {
			TreePath[] paths = getTree().getSelectionPaths();
			if (paths == null) {
				((Project) ReferrerCategoriesChart.this.getProject()).clearReferrerUrls();
				return;
			}
			((Project) ReferrerCategoriesChart.this.getProject()).allocateReferrerUrls(paths.length);
			for (int i = 0; i < paths.length; i++) {
				Object[] branch = paths[i].getPath();
				if (branch.length >= 3) {
					((Project) ReferrerCategoriesChart.this.getProject()).setReferrerUrl(branch[2].toString(),
							branch[1].toString(), i);
				} else {
					if (branch.length == 2) {
						((Project) ReferrerCategoriesChart.this.getProject()).setReferrerUrl(null,
								branch[1].toString(), i);
					}
				}
			}			
		}
		
		@Override
		public void applyInput(InputData filterData) {
			applySelection(filterData);			
		}
		
		/**
		 * Queues this panel alone for refresh through the owner.
		 */
		public void refreshChart() {
			Vector actions = new RefreshVector();
			actions.add(this);
			ReferrerCategoriesChart.this.addActions(actions);
		}
		
		@Override
		public String getDisplayName() {
			return null;
		}
		
		@Override
		public String getDescription() {
			return TITLE;
		}

		/**
		 * Runs the rebuild at once on the event thread, otherwise posts it there, since it changes
		 * the tree model.
		 */
		public void scheduleRebuild(final boolean fireChange) {
			if (SwingUtilities.isEventDispatchThread()) {
				rebuildTree(fireChange);
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						rebuildTree(fireChange);
					}
				});
			}
		}

		/**
		 * Clears and refills the tree from domainGroups, sorting groups and their URLs with the
		 * shared sort settings. It rebuilds selectedReferrerIds from the URLs that pass the
		 * filters, reapplies the project's referrer selection when needed, and fires only when
		 * asked.
		 */
		private void rebuildTree(boolean fireChange) {
			setUpdating(false);
			clearModel();
			Collection uriCol = domainGroups.values();
			ArrayList list = new ArrayList(uriCol);
			Collections.sort(list, sortComparator);
			URLInfoComparator urlSorter = new URLInfoComparator(sortComparator.isAscending(),
					sortComparator.getSortColumn());
			int pageRank = referrerFilter.GetSelectedIndex();
			selectedReferrerIds = new ArrayList();
			for (int i = 0; i < list.size(); i++) {
				ReferrerDomainGroup group = (ReferrerDomainGroup) list.get(i);
				// The search text is matched case-sensitively against the domain name only; a
				// group that fails it is dropped with all its URLs.
				if (searchComponent != null && searchComponent.GetFilterText() != null
						&& searchComponent.GetFilterText().length() > 0) {
					if (group.domain.GetDomain().indexOf(searchComponent.GetFilterText()) == -1) {
						continue;
					}
				}
				Collections.sort(group.urlInfos, urlSorter);
				ArrayList uriCol2 = new ArrayList();
				for (Iterator iter = group.urlInfos.iterator(); iter.hasNext();) {
					ReferrerURLInfo uri = (ReferrerURLInfo) iter.next();
					if (!matchesRankFilter(uri, pageRank)) {
						continue;
					}
					Color categoryColor = null;
					if (referrerCategories != null) {
						int categoryID = uri.GetCategoryID();

						// A URL in the default category takes its domain's category, and exclusion
						// and colour are then decided by that category.
						if (categoryID == ReferrerCategory.GetDefaultCategory().GetId()) {
							categoryID = group.domain.GetCategoryID();
						}
						if (excludedCategoryIds != null && excludedCategoryIds.contains(categoryID)) {
							continue;
						}
						ReferrerCategory cat = (ReferrerCategory) referrerCategories.GetValue(Integer.valueOf(categoryID));
						if (cat != null) {
							categoryColor = cat.GetColor();
						}
					}
					if (categoryColor != null) {
						uri.SetForegroundColor(categoryColor);
					}
					uriCol2.add(uri);
					selectedReferrerIds.add(uri.GetReferrerID());
				}
				// Domains left with no URLs after filtering are not added to the tree.
				if (uriCol2.size() > 0) {
					addGroup(group.domain, uriCol2, Color.BLACK);
				}
			}
			rebuildNodes();
			DomainParser[] domainArray = ((Project) ReferrerCategoriesChart.this.getProject()).getReferrerUrls();
			if (needsUpdate(domainArray)) {
				applyDomainParsers(domainArray);
			}
			setUpdating(true);
			if (fireChange) {
				fireChanged();
			}
		}

		/**
		 * Decodes the rank filter index: -3000 keeps URLs whose rank changed, -2000 those whose
		 * rank fell, -1000 those whose rank rose, all of them needing a known change date and a
		 * rank other than -1. From 100 up it matches an exact rank, so 103 keeps rank 3. From 0 to
		 * 99 it keeps ranks above the value, and other negatives keep ranks below the magnitude,
		 * so -4 keeps ranks under 4.
		 */
		private boolean matchesRankFilter(ReferrerURLInfo uri, int pageRank) {
			// -100 shows all referrers
			if (pageRank == -100) {
				return true;
			}
			switch (pageRank) {
				case -3000: {
					if (uri.GetLastRankChangeDate() != -1 && uri.GetRank() != uri.GetPreviousRank()
							&& uri.GetRank() != -1) {
						return true;
					}
					return false;
				}
				case -2000: {
					if (uri.GetLastRankChangeDate() != -1 && uri.GetRank() < uri.GetPreviousRank()
							&& uri.GetRank() != -1) {
						return true;
					}
					return false;
				}
				case -1000: {
					if (uri.GetLastRankChangeDate() != -1 && uri.GetRank() > uri.GetPreviousRank()
							&& uri.GetRank() != -1) {
						return true;
					}
					return false;
				}
				default: {
					if (pageRank >= 100) {
						return uri.GetRank() == pageRank - 100;
					}
					if (pageRank >= 0) {
						return uri.GetRank() > pageRank;
					} else {
						if (pageRank < 0) {
							return uri.GetRank() < -pageRank;
						} else {
							return false;
						}
					}
				}
			}
		}

		/**
		 * Loads categories and exclusions, then builds domain groups and the category map only
		 * from referrers found through the excluded-ID map; when that map is null or empty both
		 * tables stay empty. It ends with a rebuild that fires a change.
		 */
		@Override
		public void refresh() {
			referrerCategories = ((Project) ReferrerCategoriesChart.this.getProject()).getStorage()
					.refreshReferrerCategories(false, this);
			loadExcludedCategories();
			domainGroups = new Hashtable();
			referrerCategoryMap = new Hashtable();
			ProjectStorage storage = (ProjectStorage) ReferrerCategoriesChart.this.getProject().getDatabase();
			if (excludedReferrerIds != null && excludedReferrerIds.size() > 0) {
				Set excludedIds = linksCountResultSet.GetReferrerIDs(excludedReferrerIds.keySet());
				Object[] excIds = excludedIds.toArray();
				for (int i = 0; i < excIds.length; i++) {

					ReferrerURLInfo urlInfo = storage.getReferrerUrlByReferrerId((Integer) excIds[i], false, this);
					if (urlInfo == null) {
						continue;
					}
					ReferrerDomain dom = storage.getReferrerDomainById(urlInfo.GetDomainID(), false, this);
					ReferrerDomainGroup group = new ReferrerDomainGroup(dom);
					// A group is created on every pass but stored only when no group yet exists
					// for this gathered referrer ID.
					ReferrerDomainGroup group2 = (ReferrerDomainGroup) domainGroups.get(urlInfo.GetGatheredReferrerID());
					if (group2 != null) {
						group2.addUrlInfo(urlInfo);
					} else {
						group.addUrlInfo(urlInfo);
						domainGroups.put(urlInfo.GetGatheredReferrerID(), group);
					}
					int catID = urlInfo.GetCategoryID();
					if (catID == ReferrerCategory.GetDefaultCategory().GetId()) {
						catID = dom.GetCategoryID();
					}
					referrerCategoryMap.put(urlInfo.GetReferrerID(), ((Integer) catID));
				}
			}
			scheduleRebuild(true);
		}

		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		@Override
		public JulianDay getEndDay() {
			return null;
		}

		@Override
		public JulianDay getStartDay() {
			return null;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public int getStatus() {
			return 0;
		}

		/**
		 * Acts only when at most one row is selected and the event is a popup trigger; it then
		 * moves the selection to the row under the pointer, ignoring clicks below the last row.
		 */
		public void selectRowOnPopup(MouseEvent e) {
			if (getTree().getSelectionModel().getSelectionCount() <= 1) {
				if (e.isPopupTrigger()) {
					Point loc = e.getPoint();
					int row = getTree().getRowForLocation((int) loc.getX(), (int) loc.getY());
					if (row < 0) {
						return;
					} else {
						getTree().clearSelection();
						getTree().setSelectionRow(row);
					}
				}
			}
		}

		/**
		 * Opens the domain from path element 1 of the single selection; the root alone or no
		 * selection does nothing.
		 */
		public void showContactDetails() {
			TreePath path = referrerPanel.getTree().getSelectionPath();
			if (path == null) {
				return;
			}
			Object[] branches = path.getPath();
			String branch = null;
			if (branches.length > 1) {
				branch = branches[1].toString();
			}
			if (branch == null) {
				return;
			}
			((Project) ReferrerCategoriesChart.this.getProject()).showTargetDomain(branch);
		}

		/**
		 * getRowCount is read again on each pass, so rows revealed by earlier expansions are
		 * expanded too; the saved selection is restored afterwards.
		 */
		public void expandAll() {
			TreePath path = getTree().getSelectionPath();
			try {
				for (int i = 0; i < getTree().getRowCount(); i++) {
					getTree().expandRow(i);
				}
			} catch (ArrayIndexOutOfBoundsException aex) {
				AbstractApplication.logMessage(Level.FINE, "Cannot expand tree!", aex);
			}
			getTree().setSelectionPath(path);
		}

		/**
		 * Collapsing a row hides its children, so later rows move up; the selection saved first is
		 * restored at the end.
		 */
		public void collapseAll() {
			TreePath path = getTree().getSelectionPath();
			try {
				for (int i = 0; i < getTree().getRowCount(); i++) {
					getTree().collapseRow(i);
				}
			} catch (ArrayIndexOutOfBoundsException aex) {
				AbstractApplication.logMessage(Level.FINE, "Cannot collapse tree!", aex);
			}
			getTree().setSelectionPath(path);
		}

		/**
		 * Skipped while the target tree is updating. Otherwise it tries the target input as filter
		 * and falls back to no filter when that yields null, then tells the target panel it has
		 * loaded.
		 */
		private void loadExcludedIds(DelegatingDatabase db) throws SQLite.Exception {
			if (targetPanel.isUpdating()) {
				return;
			}
			excludedIdStore.setFilter(targetPanel.getInputData());
			excludedReferrerIds = excludedIdStore.getUrlIdMap(db);
			if (excludedReferrerIds == null) {
				excludedIdStore.setFilter(null);
				excludedReferrerIds = excludedIdStore.getUrlIdMap(db);
			}
			targetPanel.notifyLoaded();
		}

		/**
		 * Picks the DataRangeFilter entries for the chart's time range, with index 0 treated as
		 * the newest date because of the bracket test below. A range lying wholly after or before
		 * the known dates leaves an empty selection, and needsDateRecalc stays true so the next
		 * call tries again.
		 */
		private void selectDaysFromFilters() {
			if (!needsDateRecalc) {
				return;
			}
			((Project) ReferrerCategoriesChart.this.getProject()).clearStep2Cache();
			Vector dates = ((Project) ReferrerCategoriesChart.this.getProject()).getStep2UpdateDates(false, this);
			if (dates == null || dates.size() == 0) {
				firstDay = new JulianDay(-1);
				lastDay = new JulianDay(-1);
				selectedDays = new Vector();
				return;
			}
			int startDay = chartPanel.getStartDay().GetJulianDay();
			int endDay = chartPanel.getEndDay().GetJulianDay();
			DataRangeFilter last, first;
			last = (DataRangeFilter) dates.get(dates.size() - 1);
			first = (DataRangeFilter) dates.get(0);
			if (startDay != -1 && startDay > first.getDay().GetJulianDay() || endDay != -1
					&& endDay < last.getDay().GetJulianDay()) {
				firstDay = new JulianDay(-1);
				lastDay = new JulianDay(-1);
				selectedDays = new Vector();
				return;
			}
			// For a start day missing from the list, the bracket test looks for entries where
			// index i+1 holds an earlier day than index i and takes the earlier one. With days
			// 130, 120, 110, 100 and start 115, it settles on index 2 (day 110); with no bracket
			// it takes the oldest entry.
			int sIndex = dates.indexOf(new DataRangeFilter(startDay, false));
			if (sIndex == -1) {
				boolean found = false;
				for (int i = dates.size() - 2; i >= 0 && !found; i--) {
					DataRangeFilter upper = (DataRangeFilter) dates.get(i + 1);
					DataRangeFilter lower = (DataRangeFilter) dates.get(i);
					if (startDay >= upper.getDay().GetJulianDay() && startDay <= lower.getDay().GetJulianDay()) {
						sIndex = i + 1;
						found = true;
					}
				}
				if (!found) {
					sIndex = dates.size() - 1;
				}
			}
			DataRangeFilter startObj = (DataRangeFilter) dates.get(sIndex);
			// A marked starting entry moves sIndex to the first unmarked entry further down, and
			// firstDay takes the day of the last entry examined.
			if (startObj.isMarked()) {
				for (int i = sIndex + 1; i < dates.size(); i++) {
					startObj = (DataRangeFilter) dates.get(i);
					if (!startObj.isMarked()) {
						sIndex = i;
						break;
					}
				}
			}
			firstDay = startObj.getDay();
			// When the end day is not found, the newest entry is used. With the example above and
			// no match for the end, subList(0, 3) selects days 130, 120 and 110.
			int eIndex = dates.indexOf(new DataRangeFilter(endDay, false));
			if (eIndex == -1) {
				eIndex = 0;
			}
			lastDay = ((DataRangeFilter) dates.get(eIndex)).getDay();
			selectedDays = new Vector(dates.subList(eIndex, sIndex + 1));
			needsDateRecalc = false;
		}

		public Vector getSelectedDays() {
			return selectedDays;
		}

		/**
		 * Range calls from the range panel are passed straight on to the chart.
		 */
		public void setTimeRange(long minValue, long maxValue) {
			chartPanel.setTimeRange(minValue, maxValue);
		}

		public void attachDialog(TimeRangeDialog dialog) {
			chartPanel.attachDialog(dialog);
		}

		/**
		 * Each key getter forwards to the chart, so both panels use one set of stored values.
		 */
		public String getValueRangeMaxCustomKey() {
			return chartPanel.getValueRangeMaxCustomKey();
		}

		public String getValueRangeMinCustomKey() {
			return chartPanel.getValueRangeMinCustomKey();
		}

		public String getValueRangeStartKey() {
			return chartPanel.getValueRangeStartKey();
		}

		public String getValueRangeEndKey() {
			return chartPanel.getValueRangeEndKey();
		}

		public String getTimeRangeStartKey() {
			return chartPanel.getTimeRangeStartKey();
		}

		public String getTimeRangeEndKey() {
			return chartPanel.getTimeRangeEndKey();
		}

		public String getTimeRangeCustomStartKey() {
			return chartPanel.getTimeRangeCustomStartKey();
		}

		public String getTimeRangeCustomEndKey() {
			return chartPanel.getTimeRangeCustomEndKey();
		}

		public String getLastTimeRangeIndexKey() {
			return chartPanel.getLastTimeRangeIndexKey();
		}

		public String getLastValueRangeIndexKey() {
			return chartPanel.getLastValueRangeIndexKey();
		}

		public int getLastValueRangeIndex() {
			return chartPanel.getLastValueRangeIndex();
		}

		/* TimeRangeHost of the range panel: the chart's keys and value range, as Chart names them. */
		public void setRange(long minValue, long maxValue) { setTimeRange(minValue, maxValue); }
		public String getTitle() { return getValueRangeMaxCustomKey(); }
		public String getFromLabel() { return getValueRangeMinCustomKey(); }
		public String getToLabel() { return getValueRangeStartKey(); }
		public String getOkCaption() { return getValueRangeEndKey(); }
		public String getCancelCaption() { return getTimeRangeStartKey(); }
		public String getHelpCaption() { return getTimeRangeEndKey(); }
		public String getDateFormat() { return getTimeRangeCustomStartKey(); }
		public String getTimeFormat() { return getTimeRangeCustomEndKey(); }
		public String getPrefix() { return getLastTimeRangeIndexKey(); }
		public String getSuffix() { return getLastValueRangeIndexKey(); }
		public int getPrecision() { return getLastValueRangeIndex(); }

		/**
		 * Order matters: excluded IDs load first, then the day range, and only then is the link
		 * count result set refreshed for those days.
		 */
		@Override
		public void reset() {
			try {
				loadExcludedIds(this);
			} catch (SQLite.Exception e) {
				AbstractApplication.logMessage(Level.INFO, getDescription() + " failed to retrieve selected target IDs ", e);
			}
			selectDaysFromFilters();
			linksCountResultSet = ((Project) ReferrerCategoriesChart.this.getProject()).refreshLinksCountEvolution(this,
					linksCountResultSet, null, firstDay, lastDay, selectedDays, false);
		}

		/**
		 * Forces the day range to be recalculated, marks link counts stale and queues this panel.
		 */
		public void onReportInputChanged(ReportInputChangedEvent event) {
			needsDateRecalc = true;
			if (linksCountResultSet != null) {
				linksCountResultSet.SetInSync(false);
			}
			refreshChart();
		}

		/**
		 * Full refreshes and link-date changes discard the cached day range so the next reset
		 * recalculates it.
		 */
		public void onProjectChanged(DataListener event) {
			if (event != null
					&& (event.hasChange(DatabaseChangeInfo.kFullRefresh) || event
							.hasChange(DatabaseChangeInfo.kLinkDatesChanged))) {
				needsDateRecalc = true;
				firstDay = new JulianDay(-1);
				lastDay = new JulianDay(-1);
				selectedDays = new Vector();
			}
		}

		/**
		 * Opens the URL of a double-clicked leaf. The parent's text plus "/" plus the leaf's text
		 * forms the URL, so domain "dom" and leaf "page" give "dom/page"; a leaf that is only "/"
		 * opens the domain itself.
		 */
		class TreeDoubleClickListener extends MouseAdapter {
			public TreeDoubleClickListener(JTree tree) {
				tree.addMouseListener(this);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() < 2) {
					return;
				}
				TreePath selpath = ReferrerInputPanel.this.getTree().getSelectionPath();
				if (selpath == null) {
					return;
				}
				TreeNode node = (TreeNode) selpath.getLastPathComponent();
				if (!node.isLeaf()) {
					return;
				}
				InputTreeNode selnode = (InputTreeNode) node;
				String branch1 = selnode.GetContent().toString();
				String branch0 = ((InputTreeNode) selnode.getParent()).GetContent().toString();
				String url = null;
				if (branch1.equals(SEPARATOR)) {
					url = branch0;
				} else {
					url = branch0 + SEPARATOR + branch1;
				}
				UrlOpener opener = new UrlOpener(Application.getBundle());
				opener.openUrlMaybeShortcut(url, true);
			}
		}
	}

	/**
	 * Two-label cell with the rank on the left in bold and the URL on the right; one instance is
	 * reused for every row.
	 */
	class TreeSimpleRender extends JPanel {

		private String mURL;

		private String mRank;

		private Color mURLColor;

		private Color mRankColor;

		private final Color mSelectedFore = ColorScheme.getSelectedForeground();

		private final Color mSelectedBack = ColorScheme.getSelectionColor();

		private final Color mNormalBack = ColorScheme.getNormalBackground();

		private final Color mNormalFore = ColorScheme.getNormalForeground();

		private JLabel mURLLabel;

		private JLabel mLabelRank;

		private Font mBoldFont;

		private Font mNormalFont;

		public TreeSimpleRender() {
			super(new BorderLayout());
			setForeground(Color.white);
			setOpaque(true);
			mURLColor = new Color(0);
			mURLLabel = new JLabel();
			mNormalFont = mURLLabel.getFont();
			mBoldFont = new Font(mNormalFont.getName(), Font.BOLD, mNormalFont.getSize());
			mURLLabel.setOpaque(true);
			mLabelRank = new JLabel();
			mLabelRank.setOpaque(true);
			mLabelRank.setFont(mBoldFont);
			mLabelRank.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			add(mURLLabel, BorderLayout.EAST);
			add(mLabelRank, BorderLayout.WEST);
		}

		/**
		 * A rank below 0 shows as "-". A null URL colour switches to the normal foreground in
		 * bold. The domain flag hides the rank when false, and selected rows take the scheme's
		 * selection colours in place of the item colours.
		 */
		public void Setup(String url, Color urlColor, int rank, Color rankColor, boolean selected, boolean domain) {
			mURL = url;
			mURLColor = urlColor;
			if (rank > -1) {
				mRank = Integer.toString(rank);
			} else {
				mRank = "-";
			}
			mRankColor = rankColor;
			mURLLabel.setText(mURL);
			if (mURLColor == null) {
				mURLColor = mNormalFore;
				mURLLabel.setFont(mBoldFont);
			} else {
				mURLLabel.setFont(mNormalFont);
			}
			mLabelRank.setText(domain ? mRank : "");
			if (!selected) {
				mURLLabel.setForeground(mURLColor);
				mLabelRank.setForeground(mRankColor);
				mLabelRank.setBackground(mNormalBack);
				mURLLabel.setBackground(mNormalBack);
			} else {
				mLabelRank.setForeground(mSelectedFore);
				mLabelRank.setBackground(mSelectedBack);
				mURLLabel.setForeground(mSelectedFore);
				mURLLabel.setBackground(mSelectedBack);
			}
		}
	}

	/**
	 * Target tree of domains and their URL paths; its selection becomes the project's target URL
	 * list.
	 */
	class TargetInputPanel extends AbstractUITreeInputPanel {
		public TargetInputPanel(ToolPanelBase owner) {
			super(owner);
			setEmptyMessage(Message.Arg(Application.getBundle(), "targets.not.available"));
		}

		/**
		 * Uses the same path depth rules as the referrer tree's applySelection, but writes the
		 * project's target URL slots.
		 */
		@Override
		public void applySelection(InputData filterData) {
			TreePath[] paths = targetPanel.getTree().getSelectionPaths();
			if (paths == null) {
				((Project) ReferrerCategoriesChart.this.getProject()).clearTargetUrls();
				return;
			}
			((Project) ReferrerCategoriesChart.this.getProject()).allocateTargetUrls(paths.length);
			for (int i = 0; i < paths.length; i++) {
				Object[] branch = paths[i].getPath();
				if (branch.length >= 3) {
					((Project) ReferrerCategoriesChart.this.getProject()).setTargetUrl(branch[2].toString(),
							branch[1].toString(), i);
				} else {
					if (branch.length == 2) {
						((Project) ReferrerCategoriesChart.this.getProject()).setTargetUrl(null,
								branch[1].toString(), i);
					}
				}
			}
		}

		@Override
		public void applyInput(InputData filterData) {
			applySelection(filterData);			
		}
		
		public void refreshView() {
			Vector actions = new RefreshVector();
			actions.add(this);
			ReferrerCategoriesChart.this.addActions(actions);
		}
		
		@Override
		public String getDisplayName() {
			return null;
		}
		
		@Override
		public String getDescription() {
			return "ReferrerCategoriesChartTargetInputPanel";
		}

		/**
		 * Loads target domains and URLs on the calling thread and sorts domains by the stored
		 * TargetsSortType and each domain's paths by natural order. Only the tree changes are
		 * posted to the event thread, where the selection is reapplied and a change is fired.
		 */
		@Override
		public void refresh() {
			targetDomainResultSet = ((ProjectStorage) ReferrerCategoriesChart.this.getProject().getDatabase())
					.refreshTargetDomains(this);
			targetUrlResultSet = ((ProjectStorage) ReferrerCategoriesChart.this.getProject().getDatabase())
					.refreshTargetUrls(this);
			Collection col = targetDomainResultSet.GetValues();
			Vector domVector = null;
			if (col != null) {
				domVector = new Vector(col);
			} else {
				domVector = new Vector();
			}
			Collections.sort(domVector, new DomainComparator(ReferrerCategoriesChart.this.getProject().getDatabase()
					.getInt("TargetsSortType", 0)));
			final Vector entries = new Vector();
			for (int i = 0; i < domVector.size(); i++) {
				TargetDomain tdom = (TargetDomain) domVector.elementAt(i);
				Collection urlCol = targetUrlResultSet.GetURLPathsByDomainID(tdom.GetID());
				if (urlCol != null) {
					Vector urlVector = new Vector(urlCol);
					Collections.sort(urlVector);
					entries.add(new TreeEntry(tdom.GetDomain(), urlVector, tdom.GetColor()));
				} else {
					entries.add(new TreeEntry(tdom.GetDomain(), new Vector(), tdom.GetColor()));
				}
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setUpdating(false);
					clearModel();
					for (int i = 0; i < entries.size(); i++) {
						addEntry((TreeEntry) entries.get(i));
					}
					rebuildNodes();
					DomainParser[] domainArray = ((Project) ReferrerCategoriesChart.this.getProject()).getTargetUrls();
					if (needsUpdate(domainArray)) {
						applyDomainParsers(domainArray);
					}
					setUpdating(true);
					fireChanged();
				}
			});
		}

		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		@Override
		public JulianDay getEndDay() {
			return null;
		}

		@Override
		public JulianDay getStartDay() {
			return null;
		}

		@Override
		public int getCount() {
			return -1;
		}

		@Override
		public int getStatus() {
			return 1;
		}

		@Override
		public void reset() {
		}

	}

	/**
	 * Rank filter whose selection change rebuilds the referrer tree through the owner.
	 */
	class ReferrerFilter extends ReferrerRankFilter {
		ReferrerFilter() {
			super(true);
		}

		@Override
		public void RefreshAfterFilterSelection() {
			refreshReferrerFilter();
		}
	}

	/**
	 * Orders domain groups for the referrer tree, starting on the rank column.
	 */
	class DomainSortComparator extends ColumnDescriptor {

		public DomainSortComparator() {
			super();
			setSortColumn(1);
		}

		/**
		 * Column 0 sorts by case-insensitive name with rank as the tie-break; column 1 sorts by
		 * rank with name as the tie-break. Ranks 5 and 3 give 6 - 4 = 2, so the higher rank sorts
		 * later when ascending, and descending negates the result.
		 */
		@Override
		public int compareRows(Object o1, Object o2, int sortField, boolean ascending) {
			ReferrerDomainGroup group1 = (ReferrerDomainGroup) o1;
			ReferrerDomainGroup group2 = (ReferrerDomainGroup) o2;
			int result = 0;
			String dom1 = group1.domain.toString();
			String dom2 = group2.domain.toString();
			switch (sortField) {
				case 0:
					result = dom1.compareToIgnoreCase(dom2);
					if (result == 0) {
						result = (group1.domain.GetRank() + 1) - (group2.domain.GetRank() + 1);
					}
					break;
				case 1:
					result = (group1.domain.GetRank() + 1) - (group2.domain.GetRank() + 1);
					if (result == 0) {
						result = dom1.compareToIgnoreCase(dom2);
					}
					break;
				default:
					break;
			}
			return ascending ? result : -result;
		}
	}

	/**
	 * Orders the URLs inside a group with the same column rules as DomainSortComparator, using URL
	 * path in place of domain name.
	 */
	class URLInfoComparator implements Comparator {

		private int sortField = 0;

		private boolean ascending = true;

		public URLInfoComparator(boolean ascending, int sortField) {
			super();
			this.ascending = ascending;
			this.sortField = sortField;
		}

		public int compare(Object o1, Object o2) {
			ReferrerURLInfo group1 = (ReferrerURLInfo) o1;
			ReferrerURLInfo group2 = (ReferrerURLInfo) o2;
			int result = 0;
			switch (sortField) {
				case 0:
					result = group1.GetURLPath().compareToIgnoreCase(group2.GetURLPath());
					if (result == 0) {
						result = (group1.GetRank() + 1) - (group2.GetRank() + 1);
					}
					break;
				case 1:
					result = (group1.GetRank() + 1) - (group2.GetRank() + 1);
					if (result == 0) {
						result = group1.GetURLPath().compareToIgnoreCase(group2.GetURLPath());
					}
					break;
				default:
					break;
			}
			return ascending ? result : -result;
		}
	}
	
	/**
	 * Reads one stored flag per known category, so IDs of categories that no longer exist are
	 * dropped, then refreshes the button tooltip.
	 */
	private void loadExcludedCategories() {
		Vector cats = referrerCategories.GetValuesAsVector();
		if (excludedCategoryIds == null) {
			excludedCategoryIds = new IntHashSet();
		} else {
			excludedCategoryIds.clear();
		}
		for (int i = 0; i < cats.size(); i++) {
			ReferrerCategory cat = (ReferrerCategory) cats.get(i);
			if (getProject().getDatabase().getBoolean(EXCLUDED_KEY_PREFIX + cat.GetId(), false)) {
				excludedCategoryIds.add(cat.GetId());
			}
		}
		updateExcludeTooltip();
	}
	
	/**
	 * HTML tooltip with the exclude caption on one line and either the none message or the
	 * excluded count below it.
	 */
	private void updateExcludeTooltip() {
		StringBuffer tips = new StringBuffer("<html><body>");
		tips.append(UserInterface.getMessage("exclude.ref.cat"));
		tips.append("<br>");
		if (excludedCategoryIds.size() == 0) {
			tips.append(UserInterface.getMessage("exclude.cat.count.none"));
		} else {
			tips.append(Message.Arg(Application.getBundle(), "exclude.cat.count", Integer.valueOf(excludedCategoryIds.size())));
		}
		tips.append("</body></html>");
		excludeButton.setToolTipText(tips.toString());
	}
	
	/**
	 * Writes true or false for every known category, so a category removed from the set is stored
	 * as false and not left at an old value.
	 */
	private void saveExcludedCategories() {
		if (excludedCategoryIds == null) {
			return;
		}
		Vector cats = referrerCategories.GetValuesAsVector();
		for (int i = 0; i < cats.size(); i++) {
			ReferrerCategory cat = (ReferrerCategory) cats.get(i);
			getProject().getDatabase().putBoolean(EXCLUDED_KEY_PREFIX + cat.GetId(),
					excludedCategoryIds.contains(cat.GetId()));
		}
		updateExcludeTooltip();
	}

	/**
	 * Built once on first call; later calls return the same set without attaching the help items
	 * again.
	 */
	@Override
	public ContextHelpSet createContextHelp() {
		if (helpManager == null) {
			helpManager = new ContextHelpSet();
			helpManager.add(helpReport);
			helpUrlInput.attachTo(targetPanel.getTree());
			helpRefInput.attachTo(referrerPanel.getTree());
			helpReport.attachTo(chartPanel.getMainPanel());
			helpManager.add(helpUrlInput);
			helpManager.add(helpRefInput);
			helpManager.add(helpCategoryFilter);
			helpManager.add(helpRankFilter);
		}
		return helpManager;
	}
	
	/**
	 * Attaches both filter help items to the right panel each time it is fetched.
	 */
	@Override
	public JPanel getRightPanel() {
		JPanel rightPanel = super.getRightPanel();
		helpCategoryFilter.attachTo(rightPanel);
		helpRankFilter.attachTo(rightPanel);
		return rightPanel;
	}
	
	@Override
	public Icon getIcon() {
		return IconSet.BACKLINKS_EVOLUTION_ICON;
	}
	
	@Override
	public String getReportDescription() {
		return UserInterface.getMessage("report.desc.ba");
	}
	
	/**
	 * Hands the chart's current series map, keyed by category name, to the base class.
	 */
	@Override
	protected HashMap getExtraParams() {
		return chartPanel.getSeriesMap();
	}
	
	/**
	 * Stores each combo's index as a string, except that its last item is stored as 0.
	 */
	@Override
	public Hashtable getSettings() {
		Hashtable settings = new Hashtable();
		settings.put(RANK_FILTER_INDEX, Integer.toString(referrerFilter.GetSelectedIndex()));
		RangeCombo rc = timeRangePanel.getRangeCombo();
		int comboIndex = rc.getSelectedIndex();
		if (comboIndex < rc.getItemCount() - 1) {
			settings.put(RANGE_COMBO_INDEX, Integer.toString(comboIndex));
		} else {
			settings.put(RANGE_COMBO_INDEX, Integer.toString(0));
		}
		RangeNavigator navigator = timeRangePanel.getNavigator();
		comboIndex = navigator.getSelectedIndex();
		if (comboIndex < navigator.getItemCount() - 1) {
			settings.put(TIMERANGE_COMBO_INDEX, Integer.toString(comboIndex));
		} else {
			settings.put(TIMERANGE_COMBO_INDEX, Integer.toString(0));
		}
		return settings;
	}

	/**
	 * All three keys must be present, since Integer.parseInt throws on a missing value; the chart
	 * then reapplies the selection and redraws.
	 */
	@Override
	public void applySettings(Hashtable settings) {
		referrerFilter.SetSelectedIndex(Integer.parseInt((String) settings.get(RANK_FILTER_INDEX)));
		timeRangePanel.getRangeCombo().setSelectedIndex(Integer.parseInt((String) settings.get(RANGE_COMBO_INDEX)));
		timeRangePanel.getNavigator().setSelectedIndex(Integer.parseInt((String) settings.get(TIMERANGE_COMBO_INDEX)));
		chartPanel.refreshAfterSelection();
	}
}
